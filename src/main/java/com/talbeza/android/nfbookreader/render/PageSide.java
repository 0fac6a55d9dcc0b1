/*
 * Side of an opened book that a page sits on, with SPREAD for two facing pages shown together.
 */
package com.talbeza.android.nfbookreader.render;

import com.talbeza.android.nfbookreader.Step;

public enum PageSide {

  VERSO,

  RECTO,

  /** for double-page spread. */
  SPREAD;

  /**
   * Maps BACKWARD to VERSO and FORWARD to RECTO. Any other step throws AssertionError, so SPREAD
   * is never returned.
   */
  public static PageSide fromDirection(Step direction) {

    PageSide side;
    switch (direction) {
      case BACKWARD:
        side = VERSO;
        break;
      case FORWARD:
        side = RECTO;
        break;
      default:
        throw new AssertionError();
    }
    return side;
  }
}
