/*
 * Wraps a native bitmap whose release goes through nativeRelease; fillWhite checks the handle is
 * still live, then fills every pixel with 0xffffffff.
 */
package com.talbeza.android.foxit;

import android.graphics.Rect;

public final class DIBitmap extends NativeHandle {
    public    int width, height;

    private native void nativeRelease() throws FoxitException;
    @Override
    protected final void doRelease() throws FoxitException { nativeRelease(); }

    public final native void nativeGetColors(int[] colors, int lineWidth, int format, Rect range);

    private native void nativeFillColor(int color);
    public final void fillWhite() {
        checkNotReleased();
        nativeFillColor(0xffffffff);
    }
}
