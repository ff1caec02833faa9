/*
 * Keeps one shared controller that owns at most one android.hardware.Camera and ties its preview
 * to the surface lifecycle of a bound SurfaceView. bindSurface makes the controller the holder's
 * callback. surfaceCreated then opens the camera and starts the preview, and surfaceDestroyed
 * releases it. If the surface already exists, bindSurface opens the camera at once. The camera
 * field is the shared state: open does nothing while it is set and release clears it, so repeated
 * create events never open a second camera. destroy undoes the binding and clears the shared
 * instance.
 */
package com.yb.loc.util;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview below API 21: opens android.hardware.Camera and previews on a SurfaceView's
 * holder while its surface exists.
 */
@SuppressWarnings("deprecation")
public class CameraController implements SurfaceHolder.Callback {

    private static final String TAG = "CameraController";

    private static CameraController instance;

    private SurfaceHolder holder;

    private Camera camera;

    private CameraController() {
    }

    /**
     * The context argument is not used. Being static synchronized, this method locks
     * CameraController.class, the same lock destroy takes.
     */
    public static synchronized CameraController getInstance(Context context) {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    /** Previews on view's holder, at once when its surface is already valid. */
    public void bindSurface(SurfaceView view) {
        // Detaches from the previously bound holder so that its surface events no longer open or
        // release this camera.
        if (holder != null) {
            holder.removeCallback(this);
        }
        holder = view.getHolder();
        holder.addCallback(this);
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            open(holder);
        }
    }

    private void open(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Camera.open() returns null when the device has no back-facing camera, and the
            // preview then simply does not start.
            if (camera == null) {
                return;
            }
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot start the preview", e);
            // Frees a camera that opened but could not take the surface, so the next surface event
            // can try again from a null field.
            release();
        }
    }

    /** Stops the preview and frees the camera. */
    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Releases the camera and drops the instance. */
    public void destroy() {
        release();
        if (holder != null) {
            holder.removeCallback(this);
            holder = null;
        }
        // The identity check keeps an old controller from clearing a newer instance that
        // getInstance has already created.
        synchronized (CameraController.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        open(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        release();
    }
}
