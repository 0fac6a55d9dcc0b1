/*
 * Single callback that receives a text string once it is ready.
 */
package com.talbeza.android.nfbookreader.render;

public interface StringConsumer {

  void onTextReady(String text);
}
