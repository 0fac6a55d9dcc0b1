/*
 * Wraps a native document: release closes it, and loadPage checks the handle is still live, then
 * always loads the page at index 0.
 */
package com.talbeza.android.foxit;

public final class Document extends NativeHandle {
    private native void nativeClose() throws FoxitException;
    @Override
    protected final void doRelease() throws FoxitException { nativeClose(); }

    private native Page nativeLoadPage(int index) throws FoxitException;
    public final Page loadPage() throws FoxitException {
        checkNotReleased();
        return nativeLoadPage(0);
    }
}
