/*
 * Base for objects that attach and detach callbacks on a BeepPlayer's SoundPool.
 */
package com.yb.loc.core.wifiscan;

abstract class SoundPoolHook {

    protected BeepPlayer host;

    public SoundPoolHook(BeepPlayer host) {
        this.host = host;
    }

    public abstract void attach();

    public abstract void detach();
}
