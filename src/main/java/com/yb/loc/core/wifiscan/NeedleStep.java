package com.yb.loc.core.wifiscan;

/**
 * One queued needle position of SignalMeterView, held for delay ms.
 */
class NeedleStep {
    final float angle;
    final int delay;

    NeedleStep(float angle, int delay) {
        this.angle = angle;
        this.delay = delay;
    }
}
