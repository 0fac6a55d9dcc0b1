package com.talbeza.android.foxit;

import android.util.Log;

/**
 * Base class for objects owning native resources. doRelease runs at most once, from release() or
 * from finalization.
 */
public abstract class NativeHandle {

    private Foxit owner;
    private boolean released;

    protected abstract void doRelease() throws FoxitException;

    protected final void checkNotReleased() {
        if (released) throw new IllegalStateException("Already released");
    }

    /** Method to force-release this object instead of waiting for GC. Once released,
     *  the NativeHandle can not be used any more (will throw up) */
    public final void release() throws FoxitException {
        // The flag is set under the lock, so two concurrent release() calls cannot both reach
        // doRelease.
        synchronized (this) {
            checkNotReleased();
            released = true;
        }
        try {
            doRelease();
        } finally {
            // The owner count drops even when the native release throws.
            owner.release();
        }
    }

    /** This method is to release native resources at time of GC. Leaking the resources
     *  due to forgetting to release is a bug; catch it if possible. */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (released) return;
            Log.e("Foxit", "Unreleased object being garbage-collected! " + this);
            // Finalization frees only the native resource; owner.release() is not called on this
            // path.
            released = true;
            doRelease();
        } finally {
            super.finalize();
        }
    }

}
