/*
 * Callback pair for showing and hiding a custom fullscreen view. onShowCustomView receives the
 * view and its WebChromeClient.CustomViewCallback bundled in one ViewHolder.
 */
package com.talbeza.android.nfbookreader.render;

import android.view.View;

import com.talbeza.android.nflifebrowser.webkit.WebChromeClient;

public interface FullscreenListener {

  final class ViewHolder {

    public final View view;

    public final WebChromeClient.CustomViewCallback callback;

    public ViewHolder(View view, WebChromeClient.CustomViewCallback callback) {

      this.view = view;
      this.callback = callback;
    }
  }

  void onShowCustomView(ViewHolder holder);

  void onHideCustomView();
}
