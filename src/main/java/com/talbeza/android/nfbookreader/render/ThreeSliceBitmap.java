/*
 * Draws a bitmap stretched to any destination rectangle as three horizontal slices. The top and
 * bottom 10-pixel bands keep their height while only the middle band stretches vertically, and all
 * three stretch to the full destination width. Drawing is clipped to the destination, and the
 * canvas state is restored even if a draw throws.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public final class ThreeSliceBitmap implements PageRenderable {
    private final Bitmap bitmap;
    private final int topBorder;
    private final int bottomBorder;

    public ThreeSliceBitmap(final Bitmap bitmap) {
        super();
        if (bitmap == null) {
            throw new NullPointerException();
        }
        // The two 10-pixel bands need a height of at least 20, which leaves a middle slice of zero
        // or more rows.
        if (20 > bitmap.getHeight()) {
            throw new IllegalArgumentException();
        }
        this.bitmap = bitmap;
        this.topBorder = 10;
        this.bottomBorder = 10;
    }

    @Override
    public final int getWidth() {
        return this.bitmap.getWidth();
    }

    @Override
    public final int getHeight() {
        return this.bitmap.getHeight();
    }

    @Override
    public final void draw(final Canvas canvas, final RectF rectF) {
        final int save = canvas.save();
        final Rect rect = new Rect();
        final RectF rectF2 = new RectF();
        try {
            if (canvas.clipRect(rectF)) {
                rect.left = 0;
                rect.right = this.bitmap.getWidth();
                rectF2.set(rectF);
                // Example: a 100x50 bitmap drawn 300 high copies source rows 10 to 40 into
                // destination rows top+10 to bottom-10, which is 280 rows.
                rect.top = this.topBorder;
                rect.bottom = this.bitmap.getHeight() - this.bottomBorder;
                rectF2.top = rectF.top + this.topBorder;
                rectF2.bottom = rectF.bottom - this.bottomBorder;
                canvas.drawBitmap(this.bitmap, rect, rectF2, null);
                rect.top = 0;
                rect.bottom = this.topBorder;
                rectF2.top = rectF.top;
                rectF2.bottom = rectF.top + this.topBorder;
                canvas.drawBitmap(this.bitmap, rect, rectF2, null);
                rect.bottom = this.bitmap.getHeight();
                rect.top = rect.bottom - this.bottomBorder;
                rectF2.bottom = rectF.bottom;
                rectF2.top = rectF2.bottom - this.bottomBorder;
                canvas.drawBitmap(this.bitmap, rect, rectF2, null);
            }
        }
        finally {
            canvas.restoreToCount(save);
        }
    }
}
