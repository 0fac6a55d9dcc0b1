/*
 * Render condition that answers false for every renderer.
 */
package com.talbeza.android.nfbookreader.epub;

final class RejectAllFilter implements EpubWebRenderer.RenderCondition {
    @Override public boolean isApplicable(Renderer c) {
        return false;
    }
}
