/*
 * When run, replaces the manager's page source, which the manager's preview adapter reads on each
 * call, so every renderer sees the change.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.render.PreviewSource;

final class SetPageSource implements Runnable {
  final PreviewSource pageSource;
  final RenderManager container;

  SetPageSource(RenderManager container, PreviewSource pageSource) {
    this.container = container;
    this.pageSource = pageSource;
  }

  @Override
  public void run() {
    container.pageSource = pageSource;
  }
}
