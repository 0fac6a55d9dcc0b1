/*
 * Two render quality levels; SheetRenderer redraws any visible result below GOOD.
 */
package com.talbeza.android.nfbookreader.render;

public enum Quality {

  POOR,

  GOOD;
}
