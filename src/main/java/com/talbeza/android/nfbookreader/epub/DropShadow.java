/*
 * Pads a page rectangle with up to four edge renderables and draws them as a drop shadow. A
 * builder collects the left, top, right and bottom pieces, and build() fixes them, with any
 * missing side replaced by a zero-size no-op. expand() grows a rectangle by each side's thickness,
 * and draw() paints the four bands between the page and that grown rectangle.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.render.PageRenderable;

/**
 * ドロップシャドウの描画を行うためのヘルパークラスです。
 *
 */
/* package */ final class DropShadow {
    private static final PageRenderable EMPTY = new PageRenderable() {
        @Override
        public final int getWidth() {
            return 0;
        }
        @Override
        public final int getHeight() {
            return 0;
        }
        @Override
        public final void draw(Canvas canvas, RectF area) {
        }
    };

    public static final class DropShadowBuilder {
        public PageRenderable left;
        public PageRenderable top;
        public PageRenderable right;
        public PageRenderable bottom;

        public DropShadowBuilder() {}

        /**
         * Reads the fields at call time, so one builder can be refilled and built again without
         * changing shadows built earlier.
         */
        public final DropShadow build() {
            return new DropShadow(this);
        }
    }

    private static PageRenderable orEmpty(PageRenderable shadow) {
        return shadow == null ? EMPTY : shadow;
    }

    private final PageRenderable right;
    private final PageRenderable bottom;
    private final PageRenderable left;
    private final PageRenderable top;

    private DropShadow(DropShadowBuilder builder) {
        left = orEmpty(builder.left);
        top = orEmpty(builder.top);
        right = orEmpty(builder.right);
        bottom = orEmpty(builder.bottom);
    }

    /**
     * Changes the given rectangle in place, using only widths for left and right and only heights
     * for top and bottom. Example: page (100,100,500,700) with a left width of 8 and a top height
     * of 6 becomes (92,94,...).
     */
    public final void expand(RectF page) {
        page.left -= left.getWidth();
        page.top -= top.getHeight();
        page.right += right.getWidth();
        page.bottom += bottom.getHeight();
    }

    public final void draw(Canvas canvas, RectF page) {
        DrawFilter savedFilter = canvas.getDrawFilter();
        // Bitmap filtering and dithering are forced on (clear no bits, set both) while the
        // stretched shadow slices are drawn. The previous filter is put back at the end so later
        // drawing on this canvas is unaffected.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        RectF shadow = new RectF(page);
        expand(shadow);
        RectF area = new RectF();
        // Each band spans the full shadow extent along its edge, so both adjoining bands cover
        // each corner. With the example above, the top band is (92, 94, shadow.right, 100).
        area.set(shadow.left, shadow.top, shadow.right, page.top);
        top.draw(canvas, area);
        area.set(shadow.left, shadow.top, page.left, shadow.bottom);
        left.draw(canvas, area);
        area.set(shadow.left, page.bottom, shadow.right, shadow.bottom);
        bottom.draw(canvas, area);
        area.set(page.right, shadow.top, shadow.right, shadow.bottom);
        right.draw(canvas, area);
        canvas.setDrawFilter(savedFilter);
    }
}
