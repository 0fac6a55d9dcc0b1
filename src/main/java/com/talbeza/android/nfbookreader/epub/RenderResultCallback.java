/*
 * Draws a successful render result onto the drawer's canvas at good quality and releases the
 * request. It then calls finishDraw in every success case, including a null result, so awaitDone
 * returns.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.util.RethrowingCallback;
import com.talbeza.android.nfbookreader.render.Quality;

final class RenderResultCallback extends RethrowingCallback {
    final PageDrawer drawer;

    RenderResultCallback(PageDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public final void onSuccess(Object result) {
        RenderManager.RenderRequest request = (RenderManager.RenderRequest)result;
        if (request != null) {
            request.drawPage(null, drawer.canvas, null, null, false, Quality.GOOD);
            request.release();
        }
        drawer.finishDraw();
    }
}
