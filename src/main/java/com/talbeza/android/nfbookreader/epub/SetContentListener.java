/*
 * When run, stores the request callback on the manager; renderers created afterwards receive it
 * through setRequestCallback, while existing ones keep theirs.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.Request2;

final class SetContentListener implements Runnable {
  final Request2.RequestCallback callback;
  final RenderManager container;

  SetContentListener(RenderManager container, Request2.RequestCallback callback) {
    this.container = container;
    this.callback = callback;
  }

  @Override
  public void run() {
    container.contentListener = callback;
  }
}
