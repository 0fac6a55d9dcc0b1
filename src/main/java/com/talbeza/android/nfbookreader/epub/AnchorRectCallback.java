/*
 * Ready listener that, once its renderer is ready, completes the caller's future with the
 * rectangle the renderer reports for the named anchor, linked through Loopers.bindFuture.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.util.Loopers;
import com.talbeza.guava.util.concurrent.SettableFuture;

final class AnchorRectCallback implements Renderer.ReadyListener {
  final /* package-local */ RenderManager manager;
  final String anchor;
  final SettableFuture future;

  AnchorRectCallback(RenderManager manager, SettableFuture future, String anchor) {
    this.manager = manager;
    this.future = future;
    this.anchor = anchor;
  }

  @Override
  public void onReady(Renderer renderer) {
    // A shut-down renderer fails the future with a bare RuntimeException rather than leaving it
    // pending.
    if (renderer.shutDown) {
      future.setException(new RuntimeException());
    } else {
      Loopers.bindFuture(renderer.getAnchorRect(anchor), future, false);
    }
  }
}
