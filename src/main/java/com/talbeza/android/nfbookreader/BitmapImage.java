/*
 * An immutable value: all four fields are final and set only by the constructor, which does no
 * checks on them.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Bitmap;

/**
 * 描画先のビットマップと、その有効な大きさ・縮小率です。
 */
public final class BitmapImage {
    public final Bitmap bitmap;
    public final int width;
    public final int height;
    public final float scale;

    public BitmapImage(Bitmap bitmap, int width, int height, float scale) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }
}
