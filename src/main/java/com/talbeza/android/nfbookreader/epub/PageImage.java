/*
 * Holds a page's drawable together with the rectangle it occupies on screen once placed on the
 * page. Instances are made only through Builder, which the caller fills with the page state,
 * screen side, index and image.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.talbeza.android.nfbookreader.render.GraphicsUtils;
import com.talbeza.android.nfbookreader.render.ScreenPageSide;

/**
 * ページ画像と、その画像をページ上に配置したときの表示領域を保持する。
 */
final class PageImage {

    final int index;

    final Drawable image;
    final Rect bounds;

    private PageImage(final Builder builder) {
        index = builder.index;

        // Without an image, both image and bounds stay null.
        if (builder.image != null) {
            image = builder.image;

            Rect bounds = new Rect(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            // A drawable with no intrinsic size reports -1, which leaves the rectangle empty; the
            // page's left and top margins then serve as width and height.
            if (bounds.isEmpty()) {
                // 画像のサイズが得られない場合は設定値を使う
                RenderConfig config = builder.page.settings;
                bounds.set(0, 0, config.marginLeft, config.marginTop);
            }
            // The rectangle is mapped through the page layout's display matrix and rounded back
            // into the same integer bounds, replacing the unmapped size.
            final PageLayout layout = new PageLayout(builder.page, bounds, builder.pageType, null, true);
            final RectF rect = new RectF(bounds);
            layout.displayMatrix.mapRect(rect);
            GraphicsUtils.roundRect(rect, bounds);
            this.bounds = bounds;

        } else {
            image = null;
            bounds = null;
        }
    }

    public final static class Builder {

        public PageState page;

        public ScreenPageSide pageType;

        public int index;

        public Drawable image;

        public Builder() {
            page = null;
            pageType = null;
            index = 0;
            image = null;
        }

        public PageImage build() {
            return new PageImage(this);
        }
    }
}
