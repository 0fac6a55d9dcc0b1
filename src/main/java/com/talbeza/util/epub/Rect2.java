/*
 * Holds an immutable integer rectangle by its edges; the two-argument form puts a width-by-height
 * box at the origin.
 */
package com.talbeza.util.epub;

public final class Rect2 {
	public final int left;
	public final int top;
	public final int right;
	public final int bottom;
	
	public Rect2(final int l, final int t, final int r, final int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}
	
	public Rect2(final int w, final int h) {
		left = 0;
		top = 0;
		right = w;
		bottom = h;
	}
}
