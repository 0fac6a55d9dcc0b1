/*
 * Ready listener that posts a string to its renderer, with the reply message obtained from a
 * CallbackHandler wrapping the consumer.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.CallbackHandler;

final class PostMessageCallback implements Renderer.ReadyListener {
  final /* package-local */ RenderManager manager;
  final String data;
  final com.talbeza.android.nfbookreader.Consumer consumer;

  PostMessageCallback(RenderManager manager, com.talbeza.android.nfbookreader.Consumer consumer, String data) {
    this.manager = manager;
    this.consumer = consumer;
    this.data = data;
  }

  @Override
  public void onReady(Renderer renderer) {
    // A shut-down renderer answers the consumer with null at once, so the consumer is still
    // called.
    if (renderer.shutDown) {
      consumer.accept(null);
    } else {
      renderer.postMessage(data, new CallbackHandler(consumer).obtainMessage());
    }
  }
}
