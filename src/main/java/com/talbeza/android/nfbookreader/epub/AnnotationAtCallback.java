/*
 * Ready listener that, once its renderer is ready, completes the caller's future with the
 * annotation the renderer finds at the given point, linked through Loopers.bindFuture.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.PointF;

import com.talbeza.android.nfbookreader.util.Loopers;
import com.talbeza.guava.util.concurrent.SettableFuture;

final class AnnotationAtCallback implements Renderer.ReadyListener {
  final /* package-local */ RenderManager manager;
  final PointF point;
  final SettableFuture future;

  AnnotationAtCallback(RenderManager manager, SettableFuture future, PointF point) {
    this.manager = manager;
    this.future = future;
    this.point = point;
  }

  @Override
  public void onReady(Renderer renderer) {
    // A shut-down renderer fails the future with a bare RuntimeException rather than completing it
    // with null.
    if (renderer.shutDown) {
      future.setException(new RuntimeException());
    } else {
      Loopers.bindFuture(renderer.getAnnotationAt(point), future, false);
    }
  }
}
