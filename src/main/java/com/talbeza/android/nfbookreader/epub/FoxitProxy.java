/*
 * Copies a document from a stream source into a MemoryFile, opens it with Foxit, and loads its
 * first page. All of this runs as a task on the Foxit executor, submitted from the constructor.
 * That task yields a fixed-width bounds rectangle, which each PageBitmapRenderer waits for before
 * rendering a region of the page into a new bitmap. RenderTaskCanceller stops the current
 * PageRenderTask. close cancels the pending work and releases the page and document on the Foxit
 * executor, where they are also created.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;
import android.os.MemoryFile;

import com.talbeza.android.foxit.DIBitmap;
import com.talbeza.android.foxit.Document;
import com.talbeza.android.foxit.FileAccessException;
import com.talbeza.android.foxit.Foxit;
import com.talbeza.android.foxit.FoxitException;
import com.talbeza.android.foxit.Page;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.FoxitExecutor;
import com.talbeza.android.nfbookreader.MemoryFileOutputStream;
import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.guava.base.Preconditions;
import com.talbeza.guava.io.ByteStreams;
import com.talbeza.guava.io.InputSupplier;
import com.talbeza.guava.io.OutputSupplier;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

/**
 * Proxy to the first page of a Foxit document loaded from a stream source.
 */
final class FoxitProxy {
    Document document;
    Page page;
    /**
     * -1 means the source has not been measured yet; a larger length is capped at
     * Integer.MAX_VALUE.
     */
    int fileSize = -1;
    final RenderTaskCanceller canceller = new RenderTaskCanceller();
    final ListenableFuture<Rect> boundsFuture;
    final DocumentSource source;

    public FoxitProxy(DocumentSource source, String readerFolderPath) {
        this.source = Preconditions.checkNotNull(source);
        Foxit.loadLibrary(readerFolderPath);
        this.boundsFuture = FoxitExecutor.submitFuture(new FoxitExecutor.FoxitTask() {
            @Override
            public final Rect call() throws FoxitException {
                return loadBounds();
            }

            // The size, the document and the page are each loaded only when still unset, so a
            // later run skips whatever an earlier run already finished.
            private Rect loadBounds() throws FoxitException {
                if (page == null) {
                    if (fileSize < 0) {
                        try {
                            // Measuring reads the source once, and openMemoryFile reads it again,
                            // so the source has to supply a fresh stream on each call.
                            fileSize = (int)Math.min(Integer.MAX_VALUE, ByteStreams.length(FoxitProxy.this.source));
                        } catch (IOException e) {
                            throw new FileAccessException(e);
                        }
                    }
                    if (document == null) {
                        MemoryFile file = openMemoryFile();
                        try {
                            document = Foxit.openDocument(file);
                        } finally {
                            // If openDocument throws, the memory file is closed here; on success
                            // it is left open for the document.
                            if (document == null) {
                                file.close();
                            }
                        }
                    }
                    page = document.loadPage();
                }
                // The width is fixed at 10800; for example, an aspect ratio of 1.5 gives a height
                // of 16200.
                int height = Math.round(page.getAspectRatio() * 10800f);
                return new Rect(0, 0, 10800, height);
            }
        });
    }

    /**
     * Copies the whole source into a new MemoryFile.
     */
    final MemoryFile openMemoryFile() throws FoxitException, OutOfMemoryError {
        try {
            final MemoryFile file = new MemoryFile(null, fileSize);
            ByteStreams.copy(source, new OutputSupplier() {
                @Override
                public final Object getOutput() throws IOException {
                    return new MemoryFileOutputStream(file);
                }
            });
            return file;
        } catch (IOException e) {
            throw new FileAccessException(e);
        }
    }

    public final void close() {
        // Cancels without interrupting, then cancels the current render task, before queuing the
        // release of the native page and document.
        boundsFuture.cancel(false);
        canceller.cancel();
        FoxitExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (page != null) {
                        page.release();
                        page = null;
                    }
                    if (document != null) {
                        document.release();
                        document = null;
                    }
                } catch (FoxitException e) {
                    DebugLog.debugStart();
                }
            }
        });
    }

    @Override
    protected final void finalize() throws Throwable {
        // Only a proxy that still holds a page or document logs an error and is closed here.
        if (page != null || document != null) {
            DebugLog.logError("An active FoxitProxy is being garbage-collected!");
            close();
        }
        super.finalize();
    }

    final class PageBitmapRenderer implements FoxitExecutor.FoxitTask {
        public final Rect renderBounds;
        public final float renderScale;
        /**
         * Volatile because releaseBitmap sets it from another thread while the Foxit executor
         * reads it.
         */
        volatile boolean cancelled = false;

        public PageBitmapRenderer(Rect bounds, float scale) {
            renderBounds = bounds;
            renderScale = scale;
        }

        @Override
        public final DIBitmap call() throws FoxitException {
            return renderBitmap();
        }

        /**
         * Returns null if the renderer was cancelled before it started, if the bounds future was
         * cancelled, or if memory ran out. Any other throwable releases the bitmap and is
         * rethrown.
         */
        private DIBitmap renderBitmap() throws FoxitException {
            if (!cancelled) {
                Foxit.configureHalftone();
                DIBitmap bitmap = Foxit.createBitmap(renderBounds.width(), renderBounds.height());
                try {
                    try {
                        bitmap.fillWhite();
                        Rect boundingRect = new Rect(FoxitExecutor.await(boundsFuture));
                        // The page bounds are scaled, then shifted so that the requested region
                        // lands at the bitmap's origin. For example, scale 0.1 turns 10800 by
                        // 16200 into 1080 by 1620, and a region top of 540 gives the rectangle 0,
                        // -540, 1080, 1080.
                        boundingRect.left *= renderScale;
                        boundingRect.top *= renderScale;
                        boundingRect.right *= renderScale;
                        boundingRect.bottom *= renderScale;
                        boundingRect.offset(-renderBounds.left, -renderBounds.top);
                        page.startRender(bitmap, boundingRect);
                        return bitmap;
                    } catch (CancellationException e) {
                        // falls through
                    } catch (OutOfMemoryError e) {
                        DebugLog.debugTick();
                    }
                } catch (Throwable e) {
                    bitmap.release();
                    throw e;
                }
                // Reached only after a cancellation or an out-of-memory error, so the unused
                // bitmap is freed before returning null.
                bitmap.release();
            }
            return null;
        }
    }

    final class RenderTaskCanceller {
        /**
         * The task whose rendering cancel stops; it is cleared after each cancel.
         */
        PageRenderTask owner;

        /**
         * Stops the current task's rendering and frees its bitmap once it is done.
         */
        public final void cancel() {
            if (owner != null) {
                PageRenderTask task = owner;
                // The released flag keeps a second cancel from attaching another recycler to the
                // same bitmap future.
                if (!task.released) {
                    task.released = true;
                    task.releaseBitmap();
                    Futures.addCallback(task.bitmapFuture, new BitmapRecycler(task),
                            MainThreadExecutor.current());
                }
                owner = null;
            }
        }
    }

    public interface DocumentSource extends InputSupplier<InputStream> {
    }
}
