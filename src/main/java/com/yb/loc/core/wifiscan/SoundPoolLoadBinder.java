/*
 * Installs and removes the load-complete listener on the host's current SoundPool, and does
 * nothing while that pool is null.
 */
package com.yb.loc.core.wifiscan;

import android.annotation.SuppressLint;
import android.media.SoundPool;

@SuppressLint("NewApi")
class SoundPoolLoadBinder extends SoundPoolHook {

	private SoundPool.OnLoadCompleteListener loadListener = new SoundLoadListener(this);

	public SoundPoolLoadBinder(BeepPlayer host) {
		super(host);
	}

	@Override
	public void attach() {
		SoundPool pool = host.getSoundPool();
		if (pool != null) {
			pool.setOnLoadCompleteListener(loadListener);
		}
	}

	@Override
	public void detach() {
		SoundPool pool = host.getSoundPool();
		if (pool != null) {
			pool.setOnLoadCompleteListener(null);
		}
	}
}
