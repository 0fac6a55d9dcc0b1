/*
 * Single-method interface that creates a View from a label and a pixel width and height.
 */
package com.talbeza.android.nfbookreader;

import android.view.View;

public interface ViewFactory {
	View createView(String label, int width, int height);
}
