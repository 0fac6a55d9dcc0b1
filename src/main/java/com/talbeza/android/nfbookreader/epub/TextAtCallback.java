/*
 * Ready listener that completes the caller's future with the text the renderer finds at a point,
 * linked through Loopers.bindFuture.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.PointF;

import com.talbeza.android.nfbookreader.util.Loopers;
import com.talbeza.guava.util.concurrent.SettableFuture;

final class TextAtCallback implements Renderer.ReadyListener {
  final /* package-local */ RenderManager manager;
  final PointF point;
  final SettableFuture future;

  TextAtCallback(RenderManager manager, SettableFuture future, PointF point) {
    this.manager = manager;
    this.future = future;
    this.point = point;
  }

  @Override
  public void onReady(Renderer renderer) {
    // Shutdown completes the future with null rather than failing it, so callers must handle a
    // null result.
    if (renderer.shutDown) {
      future.set(null);
    } else {
      Loopers.bindFuture(renderer.getTextAt(point), future, false);
    }
  }
}
