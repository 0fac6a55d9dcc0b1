/*
 * Builds a Path whose moveTo and lineTo coordinates are mirrored inside a width-by-height box on
 * the chosen axes. Each mirrored point is also recorded in the points list in call order. Path
 * methods not overridden here are neither mirrored nor recorded.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;

/**
 * ミラーリング版のPath。moveTo, lineTo呼び出し時に
 * 自動でflipも、座標記録もする。
 */
final class FlippedPath extends Path {

    /** moveTo, lineToで追加された反転後の座標の記録 */
    ArrayList<Point> points = new ArrayList<Point>();

    /** 反転の基準となる幅と高さ */
    private int width, height;
    /** Pathのx/y方向を反転するかどうかを表すフラグ */
    private boolean flipX, flipY;

    public FlippedPath(boolean flipX, boolean flipY, int width, int height) {
        super();

        this.flipX = flipX;
        this.flipY = flipY;
        this.width = width;
        this.height = height;
    }

    /**
     * @see android.graphics.Path#moveTo(float, float)
     */
    @Override
    public void moveTo(float x, float y) {
        if (flipX) {
            // Example: with width 100, x 30 becomes 70; recorded points are truncated to ints, so
            // 70.6 is stored as 70.
            x = width - x;
        }
        if (flipY) {
            y = height - y;
        }
        super.moveTo(x, y);

        points.add(new Point((int)x, (int)y));
    }

    /**
     * @see android.graphics.Path#lineTo(float, float)
     */
    @Override
    public void lineTo(float x, float y) {
        if (flipX) {
            x = width - x;
        }
        if (flipY) {
            y = height - y;
        }
        super.lineTo(x, y);

        points.add(new Point((int)x, (int)y));
    }
}
