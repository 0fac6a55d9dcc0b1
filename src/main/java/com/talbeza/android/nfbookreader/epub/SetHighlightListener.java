/*
 * When run, installs the annotation listener on the current store and keeps it on the manager, so
 * setAnnotationStore also attaches it to stores swapped in later.
 */
package com.talbeza.android.nfbookreader.epub;

final class SetHighlightListener implements Runnable {
  final AnnotationStore.AnnotationListener listener;
  final RenderManager container;

  SetHighlightListener(RenderManager container, AnnotationStore.AnnotationListener listener) {
    this.container = container;
    this.listener = listener;
  }

  @Override
  public void run() {
    container.highlightListener = listener;
    container.highlights.listener = listener;
  }
}
