/*
 * Loads the nffoxit native library once and shares one reference-counted Foxit instance that
 * stands for the library's native state. acquire initialises the native side only when no shared
 * instance is recorded; otherwise it reuses the live instance and raises its count. release undoes
 * one acquire and destroys the native state at zero, and finalize destroys it if a leaked instance
 * is collected. All of this bookkeeping runs under the Foxit class lock.
 */
package com.talbeza.android.foxit;

import android.os.MemoryFile;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class Foxit {

    /**
     * Number of acquire calls not yet matched by release; a new instance starts at 1.
     */
    private int shareCount;

    private Foxit()
    {
        super();
        shareCount = 1;
    }

    private static boolean libraryLoaded = false;

    /**
     * A null path loads nffoxit through the system library search; any other path loads path +
     * "/libnffoxit.so" directly. The flag is set only after a load returns, so a load that throws
     * can be tried again.
     */
    public static void loadLibrary(String libraryPath) {
        synchronized (Foxit.class) {
            if (!libraryLoaded) {
                if(libraryPath == null){
                    System.loadLibrary("nffoxit");
                }
                else{
                    System.load(libraryPath+"/libnffoxit.so");
                }
                libraryLoaded = true;
            }
        }
    }

    private static native void nativeInitFixed(int fixedSize) throws FoxitException;

    private static WeakReference<Foxit> sharedInstance = null;
    /**
     * If an instance is recorded but has been collected, native init is skipped and a fresh
     * instance takes its place.
     */
    public static Foxit acquire() throws FoxitException {
        synchronized (Foxit.class) {
            if (sharedInstance == null) {
                nativeInitFixed(0x00800400);
            } else {
                Foxit instance = sharedInstance.get();
                if (instance != null) {
                    instance.shareCount ++;
                    return instance;
                }
            }

            Foxit instance = new Foxit();
            sharedInstance = new WeakReference<Foxit>(instance);
            return instance;
        }
    }

    private static native void nativeDestroy();
    public final void release() {
        synchronized (Foxit.class) {
            // Releasing more often than acquiring throws IllegalStateException.
            if (shareCount <= 0) throw new IllegalStateException();
            shareCount --;
            if (shareCount == 0) {
                assert (sharedInstance.get() == this);
                sharedInstance = null;
                nativeDestroy();
            }
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            if (shareCount == 0)  return;

            Log.e("Foxit", "Unclosed Foxit library being garbage-collected! share count = " + shareCount);
            synchronized (Foxit.class) {
                // Destroys only when the weak reference still points to a collected instance; if a
                // newer instance was acquired in the meantime, the native state stays.
                if (sharedInstance != null && sharedInstance.get() == null) {
                    // sharedInstance has been GC-ed
                    sharedInstance = null;
                    nativeDestroy();
                }
            }
        } finally {
            super.finalize();
        }
    }

    private static native void nativeSetHalftoneLimit(int size);
    public static void configureHalftone() {
        nativeSetHalftoneLimit(0x00800000);
    }

    private static native Document nativeLoadDocumentFromMemoryFile(MemoryFile file) throws FoxitException;

    public static Document openDocument(MemoryFile file) throws FoxitException {
        if (file == null) throw new NullPointerException();
        return nativeLoadDocumentFromMemoryFile(file);
    }

    private static native DIBitmap nativeCreateBitmap(int width, int height) throws FoxitException;

    public static DIBitmap createBitmap(int width, int height) throws FoxitException {
        return nativeCreateBitmap(width, height);
    }

    
}
