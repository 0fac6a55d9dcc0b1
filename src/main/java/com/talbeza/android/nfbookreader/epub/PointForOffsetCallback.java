/*
 * Ready listener that completes the caller's future with the point the renderer maps from the
 * given x and y offsets, once it is ready.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.util.Loopers;
import com.talbeza.guava.util.concurrent.SettableFuture;

final class PointForOffsetCallback implements Renderer.ReadyListener {
  final /* package-local */ RenderManager manager;
  final int x;
  final int y;
  final SettableFuture future;

  PointForOffsetCallback(RenderManager manager, SettableFuture future, int x, int y) {
    this.manager = manager;
    this.future = future;
    this.x = x;
    this.y = y;
  }

  @Override
  public void onReady(Renderer renderer) {
    // A shut-down renderer fails the future with a bare RuntimeException rather than leaving it
    // pending.
    if (renderer.shutDown) {
      future.setException(new RuntimeException());
    } else {
      Loopers.bindFuture(renderer.getPointForOffset(x, y), future, false);
    }
  }
}
