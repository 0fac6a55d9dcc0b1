/*
 * Tracks a released flag: the first release sets it and a second throws IllegalStateException, so
 * subclasses that override release must call super to keep this.
 */
package com.talbeza.android.nfbookreader.util;

/**
 * {@link Releasable} の実装クラスが extend する抽象クラスです。
 * release() メソッドが二重に呼ばれた場合に例外を発生させるようになっています。
 */
public abstract class ReleasableBase implements Releasable {

    private boolean released = false;

    protected final void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("Already released");
        }
    }

    @Override
    public void release() {
        checkNotReleased();
        released = true;
    }
}
