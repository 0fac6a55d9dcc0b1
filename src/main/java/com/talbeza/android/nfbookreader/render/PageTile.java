package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.guava.util.concurrent.FutureCallback;
import com.talbeza.guava.util.concurrent.Futures;

import java.util.concurrent.Executor;

/**
 * A bitmap with the clip and bounds used to draw it.
 */
public final class PageTile {
    /**
     * Shared by all tiles and used when draw gets a null paint; anti-aliasing is set once below.
     */
    private static final Paint defaultPaint = new Paint();
    static {
        defaultPaint.setAntiAlias(true);
    }

    private final Rect srcRect;
    private final RectF dstRect;
    public final IntSize parent; // box of the original page
    public final RectF bounds; // box of the original page as RectF
    public final Rect[] tileRects;
    public final Bitmap bitmap;
    public final RenderParams source;
    public int column, row;
    public final int tileWidth, tileHeight;

    public boolean recycled = false;

    /**
     * Constructs this tile with the specified bitmap.
     *
     * @param bitmap being rendered
     * @param clip source rectangle of the bitmap
     * @param viewport destination rectangle
     * @param parentBounds of the original page
     * @param source rendering parameters
     */
    public PageTile(Bitmap bitmap, Rect clip, RectF viewport, IntSize parentBounds,
            Rect[] tileRects, int column, int row, int width, int height, RenderParams source) {
        this.bitmap = bitmap;
        this.srcRect = clip;
        this.dstRect = viewport;
        this.bounds = parentBounds.toRectF();
        this.parent = parentBounds;
        this.tileRects = tileRects;
        this.column = column;
        this.row = row;
        this.tileWidth = width;
        this.tileHeight = height;
        this.source = source;
    }

    /**
     * Renders this tile at the specified offset.
     * @param into canvas
     * @param ox horizontal offset
     * @param oy vertical offset
     */
    public final void draw(Canvas into, float ox, float oy, Paint paint) {
        RectF visible = new RectF(bounds);
        // Offsets a copy, so bounds itself never changes.
        visible.offset(ox, oy); drawInto(into, visible, paint);
    }

    public final void drawInto(Canvas into, RectF visible, Paint paint) {
        // After takeBitmap, drawing throws; a bitmap recycled elsewhere is simply skipped.
        if (recycled) {
            throw new IllegalStateException();
        } else if (bitmap.isRecycled()) {
            return;
        }
        if (paint == null) paint = defaultPaint;
        // fit the page bounds into the visible rectangle
        Matrix matrix = new Matrix();
        // Maps page coordinates onto the visible rectangle, stretching each axis separately. For
        // example, a 100x200 page drawn into a 50x100 rectangle scales by 0.5.
        matrix.setRectToRect(bounds, visible, Matrix.ScaleToFit.FILL);
        // save and restoreToCount keep the matrix from affecting later drawing on the canvas.
        int saved = into.save();
        into.concat(matrix);
        into.drawBitmap(bitmap, srcRect, dstRect, paint);
        into.restoreToCount(saved);
    }

    /**
     * Hands the bitmap over once; later calls return null, and drawInto throws from then on.
     */
    public final Bitmap takeBitmap() {
        if (recycled) {
            return null;
        } else {
            recycled = true;
            return bitmap;
        }
    }

    public final void runWhenLoaded(final Runnable task, Executor executor) {
        // The task runs on the given executor, only after the source completes.
        Futures.addCallback(source.source, new FutureCallback<Object>() {
            @Override
            public final void onSuccess(Object result) {
                task.run();
            }

            @Override
            public final void onFailure(Throwable t) {}
        }, executor);
    }
}
