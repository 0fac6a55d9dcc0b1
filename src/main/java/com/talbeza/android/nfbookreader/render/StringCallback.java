/*
 * Two text notifications: one when text changes, one when text is selected.
 */
package com.talbeza.android.nfbookreader.render;

public interface StringCallback {

  void onTextChanged(String text);

  void onTextSelected(String text);

}
