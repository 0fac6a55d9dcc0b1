/*
 * Ready listener that completes the caller's future with the bookmark the renderer reports for the
 * given bounds, once that renderer is ready.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.util.Loopers;
import com.talbeza.guava.util.concurrent.SettableFuture;

final class BookmarkCallback implements Renderer.ReadyListener {
  final /* package-local */ RenderManager manager;
  final Rect bounds;
  final SettableFuture future;

  BookmarkCallback(RenderManager manager, SettableFuture future, Rect bounds) {
    this.manager = manager;
    this.future = future;
    this.bounds = bounds;
  }

  @Override
  public void onReady(Renderer renderer) {
    // A shut-down renderer fails the future with a bare RuntimeException rather than leaving it
    // pending.
    if (renderer.shutDown) {
      future.setException(new RuntimeException());
    } else {
      Loopers.bindFuture(renderer.getBookmark(bounds), future, false);
    }
  }
}
