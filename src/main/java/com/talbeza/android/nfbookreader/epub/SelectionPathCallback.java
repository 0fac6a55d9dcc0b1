/*
 * Ready listener that completes the caller's future with the selection path at a point, linked
 * through Loopers.bindFuture once the renderer is ready.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.PointF;

import com.talbeza.android.nfbookreader.util.Loopers;
import com.talbeza.guava.util.concurrent.SettableFuture;

final class SelectionPathCallback implements Renderer.ReadyListener {
  final /* package-local */ RenderManager manager;
  final PointF point;
  final SettableFuture future;

  SelectionPathCallback(RenderManager manager, SettableFuture future, PointF point) {
    this.manager = manager;
    this.future = future;
    this.point = point;
  }

  @Override
  public void onReady(Renderer renderer) {
    // Shutdown completes the future with null rather than failing it, so callers must handle a
    // null path.
    if (renderer.shutDown) {
      future.set(null);
    } else {
      Loopers.bindFuture(renderer.getSelectionPath(point), future, false);
    }
  }
}
