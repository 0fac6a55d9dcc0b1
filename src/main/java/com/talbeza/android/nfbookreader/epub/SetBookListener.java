/*
 * Runnable that, when run, stores a page event listener on the manager, which hands it to each
 * renderer it creates afterwards as the touch listener.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.PageEventListener;

final class SetBookListener implements Runnable {
  final PageEventListener listener;
  final RenderManager container;

  SetBookListener(RenderManager container, PageEventListener listener) {
    this.container = container;
    this.listener = listener;
  }

  @Override
  public void run() {
    container.bookListener = listener;
  }
}
