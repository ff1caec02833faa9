/*
 * Receives SoundPool load completion and, on status 0 (success), marks the owning BeepPlayer ready
 * through initPlay.
 */
package com.yb.loc.core.wifiscan;

import android.media.SoundPool;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

	private SoundPoolLoadBinder binder;

	public SoundLoadListener(SoundPoolLoadBinder binder) {
		this.binder = binder;
	}

	@Override
	public void onLoadComplete(SoundPool pool, int sampleId, int status) {
		if (status == 0) {
			binder.host.initPlay();
		}
	}
}
