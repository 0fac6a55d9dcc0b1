/*
 * Declares one callback, onEvent, with no arguments and no result.
 */
package com.talbeza.android.nfbookreader.render;

public interface Stoppable {

  void onEvent();
}
