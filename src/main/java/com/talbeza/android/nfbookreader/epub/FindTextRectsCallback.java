/*
 * Ready listener that runs a text search with the query and options on its renderer and hands the
 * result to the consumer, or hands it null when the renderer has shut down.
 */
package com.talbeza.android.nfbookreader.epub;

final class FindTextRectsCallback implements Renderer.ReadyListener {
  final /* package-local */ RenderManager manager;
  final String query;
  final String options;
  final com.talbeza.android.nfbookreader.Consumer consumer;

  FindTextRectsCallback(RenderManager manager, com.talbeza.android.nfbookreader.Consumer consumer, String query, String options) {
    this.manager = manager;
    this.consumer = consumer;
    this.query = query;
    this.options = options;
  }

  @Override
  public void onReady(Renderer renderer) {
    consumer.accept(renderer.shutDown ? null : renderer.findTextRects(query, options));
  }
}
