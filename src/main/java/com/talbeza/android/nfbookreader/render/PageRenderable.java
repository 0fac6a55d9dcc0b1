/*
 * Contract for content that draws into a canvas rectangle and reports width and height.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface PageRenderable {
    public void draw(Canvas canvas, RectF rect);

    public int getWidth();

    public int getHeight();
}
