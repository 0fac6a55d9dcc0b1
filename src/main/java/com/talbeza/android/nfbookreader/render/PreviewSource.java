/*
 * Supplies a Bitmap and a View to its callers.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;
import android.view.View;

public interface PreviewSource {
    Bitmap getBitmap();

    View getView();
}
