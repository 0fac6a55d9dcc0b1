/*
 * Works out how one book page is placed on screen: its fit mode, the rectangle it is drawn into,
 * the matrix that maps the page's own rectangle there, and the mapped result. The constructor
 * first picks a fit mode, trying scroll direction, then the spread's stored fit choice, then
 * aspect-ratio rules for pre-paginated books, and falls back to FIT_PAGE. FIT_PAGE positions the
 * view area and scales the whole page into it. The other modes scale by one axis only and take the
 * display rectangle and page size from the mapped page.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageFitMode;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.render.GraphicsUtils;
import com.talbeza.android.nfbookreader.render.ScreenPageSide;
import com.talbeza.util.epub.Rendition;

/**
 * ページのレイアウト情報を表すクラスです。
 */
final class PageLayout {
    /** ページ表示領域のサイズです。 */
    final IntSize pageSize;
    
    /** ページ自身の原寸大の表示領域です。 */
    final Rect pageRect;

    /** ページを配置する四角形の表示領域です。 */
    final Rect displayRect;
    
    /** {@link #pageRect}を表示領域に合わせる変換行列です。 */
    final Matrix displayMatrix;
    
    /** displayMatrix で変換した pageRect です。 */
    final RectF mappedRect;

    /** ページのフィット方法（{@link PageFitMode} の値）です。 */
    private final int fitMode;
    
    /**
     * With spreadCase true, no mode rules run, so the layout is always FIT_PAGE.
     */
    public PageLayout(PageState ps, Rect pageRect, ScreenPageSide side, ScreenPageSide sideFib, boolean spreadCase) {
        this.pageRect = pageRect;
        int mode = 0;

        if (!spreadCase) {
            RenderConfig cfg = ps.settings;
            // スクロール表示ではスクロール方向に応じて合わせ方を決める。
            if (cfg.pageMode == PageView.AnimationType.SCROLL && cfg.pageDirection != null) {
                switch(cfg.pageDirection) {
                case VERTICAL:
                    // Vertical scrolling always fits the width so pages stack top to bottom.
                    mode = PageFitMode.FIT_WIDTH;
                    break;
                case HORIZONTAL:
                    RenderConfig cfg2 = ps.settings;
                    Rendition epubInfo = ps.epubInfo;
                    if (cfg2.portrait) {
                        // In portrait with horizontal scrolling, any declared scroll access fits
                        // the height; otherwise the whole page is shown.
                        switch(epubInfo.accessScroll) {
                        case VERTICAL: case HORIZONTAL: case BOTH:
                            mode = PageFitMode.FIT_HEIGHT;
                            break;
                        default:
                            mode = PageFitMode.FIT_PAGE;
                            break;
                        }
                    } else mode = PageFitMode.FIT_HEIGHT;
                    break;
                }
            }
            if (mode == 0) {
                EpubPages.PageLayout pl = cfg.pageSpread;
                // The spread's fitHeight is used only when it equals fitHeightConfirmed: both true
                // gives FIT_HEIGHT, both false gives FIT_WIDTH.
                if (pl != null && pl.fitHeight == pl.fitHeightConfirmed) {
                    mode = pl.fitHeight ? PageFitMode.FIT_HEIGHT : PageFitMode.FIT_WIDTH;
                }
                else {
                    Rendition epubInfo = ps.epubInfo;
                    if (epubInfo.layoutType == Rendition.LayoutType.PREPAGINATED) {
                        float pageRatio = (float)pageRect.width() / pageRect.height();
                        // The viewport ratio here divides the spread width by cfg.marginTop.
                        float viewportRatio = (float)cfg.getSpreadWidth() / cfg.marginTop;

                        if (!cfg.portrait && cfg.fixedHeight && pageRatio < viewportRatio) {
                            mode = PageFitMode.FIT_WIDTH;
                        } else if (epubInfo.deviceOrientation == Rendition.DeviceOrientation.NONE) {
                            // 向きの指定が現在の画面の向きと合わない場合はページ全体を表示する。
                            boolean checkScroll;
                            // Access orientation decides whether scroll access is consulted:
                            // UNDEFINED never, LANDSCAPE only when not portrait, PORTRAIT only
                            // when portrait, and any other value always.
                            switch (epubInfo.accessOrientation) {
                            case UNDEFINED:
                                checkScroll = false;
                                break;
                            case LANDSCAPE:
                                checkScroll = !cfg.portrait;
                                break;
                            case PORTRAIT:
                                checkScroll = cfg.portrait;
                                break;
                            default:
                                checkScroll = true;
                                break;
                            }

                            if (checkScroll) {
                                // Example for BOTH: page 600x800 (0.75) against viewport 1.33
                                // gives FIT_WIDTH. Equal ratios leave mode at 0, which later
                                // becomes FIT_PAGE.
                                switch (epubInfo.accessScroll) {
                                case BOTH:
                                    if (pageRatio > viewportRatio) mode = PageFitMode.FIT_HEIGHT;
                                    else if (pageRatio < viewportRatio) mode = PageFitMode.FIT_WIDTH;
                                    break;
                                case HORIZONTAL:
                                    if (pageRatio > viewportRatio) mode = PageFitMode.FIT_HEIGHT;
                                    break;
                                case VERTICAL:
                                    if (pageRatio < viewportRatio) mode = PageFitMode.FIT_WIDTH;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Zero marks that no rule chose a mode.
        this.fitMode = mode != 0 ? mode : PageFitMode.FIT_PAGE;

        if (this.fitMode == PageFitMode.FIT_PAGE) {
            pageSize = ps.viewSize;

            Rect view = ps.viewArea;
            if (spreadCase && pageRect.width() < view.width() && pageRect.height() < view.height()) {
                // ページサイズの方が小さい場合は縦方向に中央寄せする。
                Rect x = new Rect(view);
                // Example: a 1000 px high view with an 800 px page moves down by 100, then bottom
                // is set so the height is exactly 800.
                x.offset(0, (view.height() - pageRect.height()) / 2);
                x.bottom = x.top + pageRect.height();
                view = x;
            }

            if (isPrePaginatedAdjoined(ps)) {
                RenderConfig cfg = ps.settings;
                Rect x = new Rect(view);
                switch(side) {
                case RIGHT:
                    // A right-side page moves so its left edge is at x = 0; a left-side page moves
                    // so its right edge lands on cfg.marginLeft.
                    x.offset(-view.left, 0);
                    break;
                case LEFT:
                    x.offset(cfg.marginLeft - view.right, 0);
                    break;
                case SPREAD:
                    // A SPREAD side is accepted only for prefetched state; otherwise an
                    // AssertionError is thrown.
                    if (!ps.prefetched) throw new AssertionError();
                    break;
                }
                view = x;
            } else if (ps.paddingEnabled) {
                // 左右どちらのページかに応じて表示位置を移す。
                RenderConfig cfg = ps.settings;
                Rect x = new Rect(view);
                // With sideFib null the copy keeps its position; otherwise it is moved, keeping
                // its size, to configured pixel margins chosen by side.
                if (sideFib != null) {
                    switch(sideFib) {
                    case RIGHT:
                        x.offsetTo(cfg.marginTopPx, cfg.marginLeftPx);
                        break;
                    default:
                        x.offsetTo(cfg.marginBottomPx, cfg.marginLeftPx);
                        break;
                    }
                }
                view = x;
            }
            this.displayRect = view;
            
            Matrix matrix = new Matrix();
            Matrix.ScaleToFit align;
            boolean flip;
            // Edge alignment is used only for adjoined pre-paginated spreads whose page is
            // relatively narrower than the display rectangle.
            if (isPrePaginatedAdjoined(ps) && ps.spreadAllowed) {
                float imageRatio = (float)pageRect.width() / pageRect.height();
                float viewRatio = (float)displayRect.width() / displayRect.height();
                flip = imageRatio < viewRatio;
            }
            else flip = false;
            if (flip) {
                switch(side) {
                // START aligns the scaled page to the left or top of the display rectangle and END
                // to the right or bottom.
                case RIGHT: align = Matrix.ScaleToFit.START; break;
                case LEFT: align = Matrix.ScaleToFit.END; break;
                default:
                    if (!ps.prefetched) throw new AssertionError();
                    align = Matrix.ScaleToFit.CENTER;
                    break;
                }
            } else {
                align = Matrix.ScaleToFit.CENTER;
            }
            // setRectToRect scales uniformly, so a page whose ratio differs from displayRect
            // leaves empty space, split by the chosen alignment.
            matrix.setRectToRect(new RectF(pageRect), new RectF(displayRect), align);
            this.displayMatrix = matrix;

            RectF rectF = new RectF();
            displayMatrix.mapRect(rectF, new RectF(pageRect));
            this.mappedRect = rectF;
        } else {
            RenderConfig cfg = ps.settings;
            RectF page = new RectF(pageRect);
            // Unlike FIT_PAGE, the target is the spread width by cfg.marginTop, starting at the
            // origin.
            RectF view = new RectF(0, 0, cfg.getSpreadWidth(), cfg.marginTop);
            if (fitMode == PageFitMode.FIT_WIDTH) {
                // Collapsing the height to 1 makes the width the limiting axis. Example: page
                // 600x800 into 1200x900 gives scale min(1200/600, 900/1) = 2.
                page.bottom = page.top + 1;
            } else if (fitMode == PageFitMode.FIT_HEIGHT || fitMode == PageFitMode.FIT_PAGE) {
                assert fitMode != PageFitMode.FIT_PAGE;
                // Collapsing the width to 1 makes the height the limiting axis instead.
                page.right = page.left + 1;
            }
            Matrix matrix = new Matrix();
            matrix.setRectToRect(page, view, Matrix.ScaleToFit.START);
            this.displayMatrix = matrix;

            // The page is restored to full size so the mapped rectangle covers the whole page,
            // e.g. 1200x1600 in the example above, which can exceed the view.
            page.set(pageRect);
            RectF rectF = new RectF();
            displayMatrix.mapRect(rectF, page);
            this.mappedRect = rectF;

            Rect temp = new Rect();
            // The display rectangle is the mapped page rounded into integer coordinates, so
            // pageSize follows the scaled page rather than the view.
            GraphicsUtils.roundRect(rectF, temp);
            this.displayRect = temp;

            this.pageSize = new IntSize(displayRect.width(), displayRect.height());
        }
    }

    /** 変換行列の逆行列を返します。 */
    public static Matrix invertMatrix(Matrix m) {
        // The assertion checks that the matrix could be inverted only when JVM assertions are
        // enabled.
        Matrix m2 = new Matrix();
        boolean b = m.invert(m2);
        assert(b);
        m2.postTranslate(1f, 0f);
        m2.postTranslate(-1f, 0f);
        return m2;
    }

    /**
     * True only when the state is a spread, spreads are allowed, and the layout mode is
     * PREPAGINATED_ADJOINED.
     */
    private static boolean isPrePaginatedAdjoined(PageState ps) {
        return ps.spread && ps.spreadAllowed && ps.settings.layoutMode == EpubPages.BookLayoutType.PREPAGINATED_ADJOINED;
    }
}
