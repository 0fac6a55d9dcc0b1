/*
 * Paints the supplied PageInfo pages onto one Canvas, along with a background and overlay layers;
 * callers fill the public fields, such as pages, currentPage, the paints and pageCache, before
 * drawing. Pages are drawn either at the origin or scaled into a target rectangle. When pageCache
 * finds an advertisement for a page's source label, the advertisement is shown, and drawPageInto
 * also scales and translates its view to cover the drawn area. Overlay drawing maps the canvas
 * area through a matrix into the Overlay's bounds.
 */
package com.talbeza.android.nfbookreader.scroll;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.Overlay;
import com.talbeza.android.nfbookreader.OverlayHandler;
import com.talbeza.android.nfbookreader.render.PageInfo;
import com.talbeza.android.nfbookreader.render.PageTile;

/**
 * This class renders layers/pages to a canvas.
 */
public final class PageRenderer {

    /**
     * Iterated by drawAdjacentPages; while null, that method draws nothing.
     */
    public Iterable<PageInfo> pages;
    public final Canvas canvas;
    /**
     * Optional; while null, pages are drawn without any advertisement lookup.
     */
    public AdvertisementManager pageCache;

    public Overlay overlayLayerInfo;
    public Overlay pageLayerInfo;
    public Paint overlayPaint;
    public Paint bitmapPaint;
    public Paint backgroundPaint;
    public Paint highlightPaint;
    public Path clipPath;
    public RectF overlayRect;
    public RectF pageRect;
    public OverlayHandler overlayLayer;
    public OverlayHandler pageLayer;

    public PageInfo previousPage;
    public PageInfo currentPage;
    public PageInfo nextPage;

    /**
     * Returns the parent of the spread's page tile, or null for a null spread.
     */
    public static IntSize getPageOf(PageInfo spreadInfo) {
        if (spreadInfo == null) {
            return null;
        } else {
            return spreadInfo.page.parent;
        }
    }

    public PageRenderer(Canvas canvas) {
        // Required up front, since every draw method paints onto it.
        if (canvas == null) {
            throw new NullPointerException();
        }
        this.canvas = canvas;
    }

    public final void drawPage(PageInfo pageInfo) {
        if (pageInfo == null) {
            return;
        }
        // Both paths draw the page at the origin; a matching advertisement is shown after the page
        // and ends the method early.
        if (pageCache != null) {
            String url = pageInfo.page.source.label;
            AdvertisementManager.Advertisement advertisement = pageCache.findAdvertisement(url);
            if (advertisement != null) {
                pageInfo.page.draw(canvas, 0, 0, bitmapPaint);
                AdvertisementManager.showAdvertisement(advertisement);
                return;
            }
        }
        pageInfo.page.draw(canvas, 0, 0, bitmapPaint);
    }

    public final void drawPageInto(PageInfo pageInfo, RectF canvasArea) {
        if (pageInfo == null) {
            return;
        }
        // The page is always drawn before any advertisement lookup.
        pageInfo.page.drawInto(canvas, canvasArea, this.bitmapPaint);
        if (pageCache != null) {
            String url = pageInfo.page.source.label;
            AdvertisementManager.Advertisement advertisement = pageCache.findAdvertisement(url);
            if (advertisement != null) {
                AdvertisementManager.showAdvertisement(advertisement);
                PageTile page = pageInfo.page;
                View adView = advertisement.view;
                if (adView != null) {
                    // A recycled tile that still has an advertisement view is a state error.
                    if (page.recycled) {
                        throw new IllegalStateException();
                    }
                    if (!page.bitmap.isRecycled()) {
                        // place the advertisement view over the area the page was drawn into
                        Matrix matrix = new Matrix();
                        // FILL scales x and y independently; matrix entries 0, 4, 2 and 5 are
                        // scaleX, scaleY, transX and transY. Example: bounds (0,0,500,1000) into
                        // (100,0,600,2000) give scales 1 and 2 and translation 100, 0.
                        matrix.setRectToRect(page.bounds, canvasArea, Matrix.ScaleToFit.FILL);
                        float[] values = new float[9];
                        matrix.getValues(values);
                        // A zero pivot makes the view scale from its top-left corner, matching the
                        // matrix.
                        adView.setPivotX(0.0f);
                        adView.setPivotY(0.0f);
                        adView.setScaleX(values[0]);
                        adView.setScaleY(values[4]);
                        adView.setTranslationX(values[2]);
                        adView.setTranslationY(values[5]);
                    }
                }
            }
        }
    }

    /**
     * Draws the pages covered by the current page, skipping those ordered before it.
     */
    public final void drawAdjacentPages() {
        if (currentPage == null) {
            return;
        }

        if (pages == null) {
            return;
        }

        // A page is drawn only if currentPage contains its firstIndex and its spreadIndex is not
        // before the current one; each one goes through drawPage at the origin.
        for (PageInfo pageInfo : pages) {
            if (!currentPage.contains(pageInfo.firstIndex)) {
                continue;
            }

            // skip pages ordered before the current page
            if (currentPage != null
                    && pageInfo.spreadIndex < currentPage.spreadIndex) {
                continue;
            }
            drawPage(pageInfo);
        }
    }

    public final void drawBackground(RectF canvasArea) {
        if (backgroundPaint != null) {
            canvas.drawRect(canvasArea, backgroundPaint);
        }
    }

    /**
     * A null handler or area skips the layer, but pageObjectMat and info must be non-null; the
     * mapped rectangle becomes info.bounds.
     */
    public final void drawLayer(OverlayHandler handler, RectF canvasArea, Matrix pageObjectMat, Overlay info) {
        if (handler == null || canvasArea == null) {
            return;
        }
        RectF layerRect = new RectF();
        pageObjectMat.mapRect(layerRect, canvasArea);
        info.bounds = layerRect;
        // Restoring to this count undoes any canvas state changes the handler makes.
        int save = canvas.save();
        handler.draw(canvas, info);
        canvas.restoreToCount(save);
    }
}
