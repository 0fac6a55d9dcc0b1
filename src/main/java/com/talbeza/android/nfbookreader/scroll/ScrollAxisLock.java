package com.talbeza.android.nfbookreader.scroll;

/**
 * Locks scrolling behavior to either X axis or Y axis only
 */
public final class ScrollAxisLock {
    public boolean axisDecided;     // whether or not the axis in point of movement has been decided
    private boolean xLocked; // whether X movement is suppressed
    private boolean yLocked; // whether Y movement is suppressed

    public ScrollAxisLock() {
        resetLock();
    }

    /**
     * The axis is decided once per gesture. An axis at least twice as strong as the other
     * suppresses the other: x 30, y 10 locks Y, while x 15, y 10 locks neither.
     */
    public final void lockAxis(float x, float y) {
        if (axisDecided) {
            return;
        }
        axisDecided = true;
        float absX = Math.abs(x), absY = Math.abs(y);

        // With both values zero, 0 >= 0 holds, so Y is locked.
        if (absX >= absY * 2)
            yLocked = true;
        else if (absY >= absX * 2) {
            xLocked = true;
        }
    }

    public final void resetLock() {
        this.axisDecided = false;
        this.xLocked = false;
        this.yLocked = false;
    }

    public final float constrainX(float x) {
        if (this.xLocked) return 0;
        return x;
    }

    public final float constrainY(float y) {
        if (this.yLocked) return 0;
        return y;
    }
}
