/*
 * Plays a short beep through a single-stream SoundPool. setOnOff(true) builds the pool, attaches
 * the load listener through the binder and starts an asynchronous load; the listener calls
 * initPlay on success, and only after that does play() sound anything. setOnOff(false) stops the
 * current stream and gives the volume keys back to the default stream. release detaches the
 * listener, frees the pool and clears every flag, so a later enable starts from scratch.
 */
package com.yb.loc.core.wifiscan;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.widget.Toast;

import com.fkb.take.R;

/**
 * ready means the beep has loaded, and looping means a looping stream is playing. play() gives a
 * one-shot only when ready, not looping and enabled.
 */
public class BeepPlayer {

    /**
     * Sample ID returned by SoundPool.load; usable only after the load-complete callback, and
     * reset to 0 by release.
     */
    private int soundId;

    /**
     * Stream ID of the last successful play, which stopInternal stops.
     */
    private int streamId;

    private Activity activity;

    private SoundPool soundPool;

    private boolean looping;

    /**
     * Created with this player as host; it reaches the pool through getSoundPool, so soundPool
     * must already be set at attach and still be set at detach.
     */
    private SoundPoolHook loadBinder = new SoundPoolLoadBinder(this);

    private boolean enabled;

    private boolean ready;

    public BeepPlayer(Activity activity) {
        this.activity = activity;
    }

    private void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    private void loadSound() {
        if (!ready) {
            // load the sound
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            if (soundPool != null) {
                // Attach the load listener to the sound pool.
                loadBinder.attach();
                // Loading is asynchronous: ready stays false, and play does nothing, until the
                // listener reports success and initPlay runs.
                soundId = soundPool.load(activity, R.raw.beep, 1);
            }
        }
    }

    private void playLooping() {
        int id = soundPool.play(soundId, 1, 1, 1, -1, 1);
        if (id != 0) {
            streamId = id;
            looping = true;
        }
    }

    public void initPlay() {
        ready = true;
        if (enabled && looping) {
        }
    }

    public void setOnOff(boolean enable) {
        if (enable != this.enabled) {
            if (enable) {
                if (soundPool == null)
                    this.loadSound();
                // While enabled, the hardware volume keys adjust the music stream the beep plays
                // on.
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            } else {
                // stop runs before enabled is cleared because stopInternal acts only while
                // enabled.
                stop();
                activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            }
            this.enabled = enable;
        }
    }

    public SoundPool getSoundPool() {
        return this.soundPool;
    }

    public void release() {
        // Detach first, because the binder finds the pool through getSoundPool, which returns null
        // once the pool is released below.
        loadBinder.detach();
        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        soundId = 0;
        streamId = 0;
        looping = false;
        this.enabled = false;
        // With ready false and soundPool null, a later setOnOff(true) builds and loads a fresh
        // pool.
        ready = false;
    }

    public void play() {
        if (ready && !looping && enabled) {
            // Loop count 0 plays once; a return of 0 means the play failed, and streamId keeps its
            // old value.
            int id = soundPool.play(soundId, 1, 1, 1, 0, 1);
            if (id != 0) {
                streamId = id;
            }
        }
    }

    public void stopInternal() {
        if (this.enabled) {
            looping = false;
            // Before the load completes there is no stream to stop.
            if (ready) {
                soundPool.stop(streamId);
            }
        }
    }

    public void stop() {
        stopInternal();
    }
}
