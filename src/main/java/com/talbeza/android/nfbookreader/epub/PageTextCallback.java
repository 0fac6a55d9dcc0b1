/*
 * Ready listener that hands the consumer the renderer's text within the given bounds, or null when
 * the renderer has already shut down, so the consumer is always called once.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

final class PageTextCallback implements Renderer.ReadyListener {
  final /* package-local */ RenderManager manager;
  final Rect bounds;
  final com.talbeza.android.nfbookreader.Consumer consumer;

  PageTextCallback(RenderManager manager, com.talbeza.android.nfbookreader.Consumer consumer, Rect bounds) {
    this.manager = manager;
    this.consumer = consumer;
    this.bounds = bounds;
  }

  @Override
  public void onReady(Renderer renderer) {
    consumer.accept(renderer.shutDown ? null : renderer.getPageText(bounds));
  }
}
