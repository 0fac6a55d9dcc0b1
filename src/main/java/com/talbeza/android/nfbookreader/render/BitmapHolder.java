/*
 * Mutable holder for a single Bitmap, exposed as a package-visible field.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;

final class BitmapHolder {
    Bitmap bitmap;
}
