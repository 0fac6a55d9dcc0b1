/*
 * Computes once, in its constructor, every setting needed to render one page from the render
 * config and content reference. These include reflow and spread flags, view and margin rectangles,
 * the effective page side, and the RenderSpec passed to the renderer. Each field is final, and the
 * constructor's order matters, because later values such as viewArea read earlier ones such as
 * paddingEnabled and spread. computeTiles then uses the resulting RenderSpec dimensions to split a
 * render result into page-sized tiles.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.render.ScreenPageSide;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.util.epub.Rendition;

/**
 * ひとつのページをレンダラーで描画させるために必要な情報をすべて含んだオブジェクト。
 */
final class PageState {
    final RenderConfig settings;
    final ContentReference item;
    final Rendition epubInfo;
    /** このページを見開き状態とするかどうか */
    final boolean spread;
    /** このページについて見開きが許されているかどうか */
    final boolean spreadAllowed;
    /** このページがリフローレイアウトかどうか。 */
    final boolean reflowable;
    /** このページに余白を適用するかどうか */
    final boolean paddingEnabled;
    /** このページが余白をもっているかどうか */
    final boolean hasMargins;
    /** 見開き設定が指定されているかどうか */
    final boolean hasViewport;
    /** ページが割り当てられるべき領域 */
    final IntSize viewSize;
    /**
     * ページのレンダリング領域。
     */
    final Rect viewArea;
    /** ページ内余白の矩形。ページ内余白が無い場合はnull */
    final Rect marginRect;
    /** このPageStateで描画しているページのPageSide2 */
    final ScreenPageSide spreadSide;
    /**
     * Stored as passed in and not used by any computation here. The four-argument constructor sets
     * it to false.
     */
    final boolean prefetched;
    /** 描画仕様 */
    final RenderSpec pageInfo;
    
    /** ページサイドの上書き値。nullなら既定のページサイドを使う。 */
    private final Rendition.PageSide sideOverride;
    /**
     * Copied from config.pageMode, and only SCROLL affects the result by disabling spread.
     */
    private final PageView.AnimationType scrollMode;
    
    public PageState(RenderConfig config, ContentReference ref, Rendition.PageSide sideOverride, boolean spreadAllowed) {
        this(config, ref, sideOverride, spreadAllowed, false);
    }
    
    /**
     * Both config and ref must be non-null, otherwise a NullPointerException is thrown before any
     * field is set.
     */
    public PageState(RenderConfig config, ContentReference ref, Rendition.PageSide sideOverride, boolean spreadAllowed, boolean prefetched) {
        if(config == null) {
            throw new NullPointerException();
        }
        if(ref == null) {
            throw new NullPointerException();
        }
        settings = config;
        item = ref;
        epubInfo = ref.style;
        // sideOverride and settings must be assigned before spread is computed, because
        // effectivePosition reads them.
        this.sideOverride = sideOverride;
        this.spreadAllowed = spreadAllowed;
        scrollMode = config.pageMode;
        // True only when the book layout mode is PREPAGINATED_ADJOINED or REFLOWABLE and the item
        // itself is reflowable and not an image/ type. Every other combination counts as fixed
        // layout.
        reflowable =
                (settings.layoutMode == EpubPages.BookLayoutType.PREPAGINATED_ADJOINED &&
                 epubInfo.layoutType == Rendition.LayoutType.REFLOWABLE &&
                 !item.type.startsWith("image/"))
                ||
                (settings.layoutMode == EpubPages.BookLayoutType.REFLOWABLE &&
                 epubInfo.layoutType == Rendition.LayoutType.REFLOWABLE &&
                 !item.type.startsWith("image/"));
        // Spread is off in SCROLL mode and for CENTER pages. Otherwise an explicit pageSpread
        // decides. Without one, the page must be landscape, not fixed height, and allow an AUTO,
        // BOTH or LANDSCAPE orientation, while NONE or PORTRAIT gives false and any other
        // orientation throws AssertionError.
        spread = (scrollMode == null || !scrollMode.equals(PageView.AnimationType.SCROLL)) && effectivePosition() != Rendition.PageSide.CENTER &&
                 (settings.pageSpread != null ? settings.pageSpread.doublePage
                                              : !settings.portrait &&
                                                !settings.fixedHeight &&
                                                 (epubInfo.deviceOrientation == Rendition.DeviceOrientation.AUTO ||
                                                  epubInfo.deviceOrientation == Rendition.DeviceOrientation.BOTH ||
                                                  epubInfo.deviceOrientation == Rendition.DeviceOrientation.LANDSCAPE ? true :
                                                  epubInfo.deviceOrientation == Rendition.DeviceOrientation.NONE ||
                                                  epubInfo.deviceOrientation == Rendition.DeviceOrientation.PORTRAIT ? false :
                                                  reportUndefinedOrientation(epubInfo.deviceOrientation)));
        // Must be set before applyMargins is first called two lines below, since that method reads
        // it.
        paddingEnabled = isReflowLayout();
        hasMargins = settings.autoOpen && isReflowLayout();
        hasViewport = (config.pageSpread != null);
        viewSize = viewSizeFor(spread);
        viewArea = applyMargins(viewSize);
        // Null unless autoOpen is set and the page is a fitted reflow page. Otherwise it is built
        // from viewArea and the configured pixel margins.
        marginRect = !hasMargins ? null :
                new Rect(viewArea.left + settings.marginBottomPx,
                         0,
                         viewArea.right + settings.marginRightPx,
                         settings.marginLeftPx + 0);
        final RenderSpec.ContentType2 type =
                this.item.type.contentEquals("application/pdf") ? RenderSpec.ContentType2.PDF :
                this.item.type.contentEquals("application/comic") ? RenderSpec.ContentType2.COMIC :
                this.item.type.contentEquals("application/advertisement") ? RenderSpec.ContentType2.ADVERTISEMENT :
                RenderSpec.ContentType2.WEBVIEW;
        final String url = this.item.resolvedUri.toString();
        final String baseUrl = this.item.resolvedBaseUri != null ? this.item.resolvedBaseUri.toString() : null;
            // 1は画像そのままのサイズ、-1はビューの幅、-2はビューの高さを表す
            int contentWidth = isImageItem() ? 1 : -1;
            int contentHeight = isImageItem() ? 1 : -2;
        // Width or height from the extra rendition data, when not NaN, replaces the defaults and
        // is truncated toward zero.
        if (this.epubInfo.extra != null) {
            if (!Double.isNaN(this.epubInfo.extra.width)) {
                contentWidth = (int)this.epubInfo.extra.width;
            }
            if (!Double.isNaN(this.epubInfo.extra.height)) {
                contentHeight = (int)this.epubInfo.extra.height;
            }
        }
        // A landscape, non-spread, CENTER page is sized against the spread area. For example, with
        // spreadWidth 1600 and no padding, a -1 width resolves to 1600 instead of the single page
        // width.
        Rect bounds = this.viewArea;
        if (settings.portrait == false
                && spread == false
                && this.effectivePosition() == Rendition.PageSide.CENTER) {
            bounds = applyMargins(viewSizeFor(true));
        }
        // Only the -1 and -2 sentinels are replaced, so the image default of 1 and any explicit
        // extra size pass through unchanged.
        contentWidth = resolveDimension(contentWidth, bounds);
        contentHeight = resolveDimension(contentHeight, bounds);
        final IntSize size = new IntSize(contentWidth, contentHeight);
        
        // リフローでないページでは常に100%指定
        final int fontScale = reflowable ? settings.fontScalePercent : 100;
        final EpubPages.FontType fontFace = settings.fontFace;
        final String fset = settings.language;
        final String sif = settings.standardFontFamily;
        // Image items get an empty stylesheet. Other items get the prepaginated or reflowable
        // sheet according to their own layout type, not the book mode.
        final String css =
                !isImageItem() ? this.item.style.layoutType == Rendition.LayoutType.PREPAGINATED ? settings.prepaginatedStyleSheet
                                                                                                 : settings.reflowableStyleSheet
                               : "";
        final int dropShadowWidth = settings.dropShadowWidth;
        final boolean dropShadowEnabled = settings.dropShadowEnabled;
        final Object payload = this.item.tag;
        final String defaultCss = settings.defaultStyleSheet;
        this.pageInfo = new RenderSpec(type, url, baseUrl, size, reflowable,
                                       fontScale, fontFace, fset, sif,
                                       css, dropShadowWidth, dropShadowEnabled,
                                       payload, defaultCss);
        // A non-spread page maps to SPREAD, and DEFAULT maps to null. CENTER cannot reach the
        // assertion, because spread is always false for CENTER.
        this.spreadSide = !spread ? ScreenPageSide.SPREAD :
                          effectivePosition() == Rendition.PageSide.LEFT ? ScreenPageSide.LEFT :
                          effectivePosition() == Rendition.PageSide.RIGHT ? ScreenPageSide.RIGHT :
                          effectivePosition() == Rendition.PageSide.DEFAULT ? null :
                          reportUndefinedPageSide(effectivePosition());
        this.prefetched = prefetched;
    }
    
    private static ScreenPageSide reportUndefinedPageSide(Rendition.PageSide type) {
        throw new AssertionError();
    }
    
    private static boolean reportUndefinedOrientation(Rendition.DeviceOrientation type) {
        throw new AssertionError();
    }
    
    /**
     * Resolves the page side in priority order: the explicit override first, then the item's own
     * side unless it is DEFAULT, then the global setting.
     */
    private Rendition.PageSide effectivePosition() {
        return this.sideOverride != null ? this.sideOverride : // overriding value is higher priority than default
               this.item.style.pageSide != Rendition.PageSide.DEFAULT ? this.item.style.pageSide : // item default value is higher priority than global
                                                                        settings.pageSide;
    }
    
    /**
     * 余白を適用するリフローのページかどうか。
     */
    private boolean isReflowLayout() {
        // Margins apply only when fitToWidth is on and the item is reflowable. An unknown layout
        // type throws AssertionError.
        boolean reflow = !settings.fitToWidth ? false :
                         epubInfo.layoutType == Rendition.LayoutType.REFLOWABLE ? true :
                         epubInfo.layoutType == Rendition.LayoutType.PREPAGINATED ? false :
                         reportUndefinedLayoutType(epubInfo.layoutType);
        return reflow;
    }
    
    private static boolean reportUndefinedLayoutType(Rendition.LayoutType type) {
        throw new AssertionError();
    }
    
    /**
     * Computes view size for each spread state.
     * @param spread  true if you want view size of a spread view. otherwise view size of the view page mode
     * @return  view size.
     */
    private IntSize viewSizeFor(boolean spread) {
        // Only the width depends on the spread state, and both states share singleHeight.
        int width = spread      ? settings.spreadWidth :
                                  settings.getSingleWidth();
        final int height = settings.singleHeight;
        return new IntSize(width, height);
    }
    
    /**
     * When padding is enabled, shrinks the rect by subtracting margin sums from its bottom and
     * right edges. The top-left corner stays at 0,0.
     */
    private Rect applyMargins(IntSize size) {
        final Rect margins = size.toRect();
        if (paddingEnabled) {
            margins.bottom -= settings.marginLeftPx + settings.marginTopPx;
            margins.right  -= settings.marginRightPx + settings.marginBottomPx;
        }
        return margins;
    }
    
    /**
     * widthが-1ならwidthRect.width()に、-2ならwidthRect.height()に置換する。
     * それ以外の場合、何もしない。
     */
    private static int resolveDimension(int width, Rect widthRect) {
        // For example, -1 with a 1600 by 1000 rect gives 1600, -2 gives 1000, and 1 stays 1.
        switch (width) {
            case -2:
                width = widthRect.height();
                break;
            case -1:
                width = widthRect.width();
                break;
        }
        return width;
    }
    
    /**
     * SVG is excluded, so an SVG item gets view-sized defaults and a stylesheet like other
     * non-image content.
     */
    private boolean isImageItem() {
        final String type = this.item.type;
        return type.startsWith("image/") && !type.contentEquals("image/svg+xml");
    }
    
    /**
     * Compute tile rects for a render result.
     * @param info  render result of a render method.
     * @return array of tile rects.
     */
    public final Rect[] computeTiles(Renderer.RenderInfo info) {
        // Tile sizes come from this page's RenderSpec width and height, which must be positive in
        // the scrolling modes, or the ceiling division throws ArithmeticException.
        final RenderSpec spec = this.pageInfo;
        final Rect[] tiles;
        switch (info.mode) {
        case NONE:
            /* In NONE mode, there is only 1 tile.
             * 
             * how to determine the size of a tile:
             * - if regions are present, the bounds of them are assigned to a tile.
             * - otherwise, if viewport is valid, its width and height are assigned to a tile.
             * - otherwise, the bounds of the render result are assigned to a tile.
             */
        {
            final Rect tileRect;
            if (info.extras != null) {
                final PageRegion regions = info.extras;
                tileRect = new Rect();
                regions.bounds.round(tileRect);
            } else {
                final WebView.ViewportData viewport = info.viewport;
                if (viewport != null && viewport.width > 0 && viewport.height > 0) {
                    tileRect = new Rect(0, 0, viewport.width, viewport.height);
                } else {
                    tileRect = info.bounds;
                }
            }
            tiles = new Rect[] { tileRect };
            break;
        }
        case TOP_TO_BOTTOM: {
            final Rect dirtyArea = info.bounds;
            // Ceiling division: a 2500-pixel-high area with spec.height 1000 gives (2500 + 999) /
            // 1000 = 3 tiles, starting at top, top + 1000 and top + 2000. The last tile may extend
            // past the area, and a zero height gives no tiles.
            int ntiles = (dirtyArea.height() + spec.height - 1) / spec.height;
            tiles = new Rect[ntiles];
            for (int i = 0; i < tiles.length; ++i) {
                int top= dirtyArea.top + spec.height * i;
                tiles[i] = new Rect(0, top, spec.width, top + spec.height);
            }
            break;
        }
        case RIGHT_TO_LEFT: {
            final Rect dirtyArea = info.bounds;
            // Tiles run leftward from the right edge. With width 2500 and spec.width 1000, three
            // tiles end at right, right - 1000 and right - 2000, so the last one extends past the
            // left edge of the area.
            int ntiles = (dirtyArea.width() + spec.width - 1) / spec.width;
            tiles = new Rect[ntiles];
            for (int i = 0; i < ntiles; ++i) {
                int right = dirtyArea.right - spec.width * i;
                tiles[i] = new Rect(right - spec.width, 0, right, spec.height);
            }
            break;
        }
        default:
            // Any mode other than the three handled above throws AssertionError.
            throw new AssertionError();
        }
        return tiles;
    }
}
