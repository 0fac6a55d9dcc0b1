/*
 * When run, builds a WebView from the manager's context and calls setCurrentFontSet on it with the
 * given font set name.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nflifebrowser.webkit.WebView;

final class SetFontSet implements Runnable {
  final RenderManager container;
  final String fontSet;

  SetFontSet(RenderManager container, String fontSet) {
    this.container = container;
    this.fontSet = fontSet;
  }

  @Override
  public void run() {
    new WebView(container.context).setCurrentFontSet(fontSet);
  }
}
