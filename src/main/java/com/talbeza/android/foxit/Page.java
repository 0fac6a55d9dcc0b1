/*
 * Wraps a native page: release closes it, and each public call checks the handle is still live
 * before reaching native code. startRender passes the target DIBitmap and the source rectangle
 * straight to native rendering and returns its boolean result unchanged.
 */
package com.talbeza.android.foxit;

import android.graphics.Rect;

public final class Page extends NativeHandle {

    private native void nativeClose() throws FoxitException;
    @Override
    protected final void doRelease() throws FoxitException { nativeClose(); }

    private native float nativeGetAspectRatio() throws FoxitException;
    public final float getAspectRatio() throws FoxitException {
        checkNotReleased();
        return nativeGetAspectRatio();
    }

    private native boolean nativeStartRender(DIBitmap bitmap, Rect sourceRect) throws FoxitException;
    public final boolean startRender(DIBitmap bitmap, Rect sourceRect) throws FoxitException {
        checkNotReleased();
        return nativeStartRender(bitmap, sourceRect);
    }
}
