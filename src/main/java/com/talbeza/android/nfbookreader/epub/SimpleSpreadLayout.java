/*
 * Follows the same flow as BookSpreadLayout, but without pairability checks or advertisement
 * pages. execute chooses the page direction, and initSpreadPages makes one PageState per chapter,
 * centring unpaired verso or recto pages in portrait double spreads. buildPagination adds exactly
 * one section per chapter to an EpubLayout, whose bridge is then stored in resultHolder. With no
 * extra sections, section index i always equals chapter index i here.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.render.PageSide;
import com.talbeza.android.nfbookreader.render.ScreenPageSide;
import com.talbeza.util.epub.PageProgression;
import com.talbeza.util.epub.Rendition;

final class SimpleSpreadLayout extends RenderTask {
    private PageState[] spreadPages;
    private PageProgressionDirection direction; // 冊子の効果ページ開き方向

    protected SimpleSpreadLayout(Builder builder) {
        super(builder);
    }

    @Override
    protected final void execute() {
        // chapterIndex 0 counts as left to right. direction must be set before initSpreadPages,
        // because getPageType converts sides with it.
        if (params.pageSpread == EpubPages.PageLayout.LANDSCAPE_SINGLE) {
            direction = PageProgressionDirection.TOP_TO_BOTTOM;
        } else if (0 == chapterIndex) {
            direction = PageProgressionDirection.LEFT_TO_RIGHT;
        } else if (chapterIndex == PageProgression.LEFT_TO_RIGHT) {
            direction = PageProgressionDirection.LEFT_TO_RIGHT;
        } else if (chapterIndex == PageProgression.RIGHT_TO_LEFT) {
            direction = PageProgressionDirection.RIGHT_TO_LEFT;
        } else {
            assert false;
        }
        initSpreadPages();
        EpubLayout layout = buildPagination();
        final EpubReaderBridge bridge = new EpubReaderBridge(layout, chapter, looper, RenderManager.getRenderLooper());
        resultHolder.set(bridge);
    }

    /**
     * パラメータとして渡された chapters をもとに、スプレッドページの構成を作成する。
     */
    private void initSpreadPages() {
        spreadPages = new PageState[chapters.size()];
        for (int i = 0; i < spreadPages.length; ++i) {
            // No explicit side is passed, yet getPageType asserts that each resulting spreadSide
            // is non-null.
            spreadPages[i] = new PageState(params, chapters.get(i), null, true);
            assert !spreadPages[i].reflowable;
        }
        if (params.pageSpread == EpubPages.PageLayout.PORTRAIT_DOUBLE) {
            adjustPortraitDouble();
        }
    }

    /**
     * Rebuilds with a CENTER side any verso not followed by a recto and any recto not preceded by
     * a verso. For example, RECTO, VERSO, RECTO centres only the first page, and the last two stay
     * a pair.
     */
    private void adjustPortraitDouble() {
        for (int i = 0; i < spreadPages.length; ++i) {
            switch (getPageType(i)) {
                case VERSO:
                    if (getPageType(i + 1) != PageSide.RECTO) {
                        spreadPages[i] = new PageState(params, chapters.get(i), Rendition.PageSide.CENTER, true);
                    }
                    break;

                case RECTO:
                    if (getPageType(i - 1) != PageSide.VERSO) {
                        spreadPages[i] = new PageState(params, chapters.get(i), Rendition.PageSide.CENTER, true);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Out-of-range indexes return null, so the first and last pages count as having no neighbour.
     */
    private PageSide getPageType(final int accessIndex) {
        if (0 <= accessIndex && spreadPages.length > accessIndex) {
            ScreenPageSide type = spreadPages[accessIndex].spreadSide;
            assert type != null;
            return type.toPosition(direction);
        }
        return null;
    }

    /**
     * SimpleSpreadLayoutでは、即座にページ構造が作成される。
     */
    private EpubLayout buildPagination() {
        final EpubLayout layout = new EpubLayout(direction, chapters, pageIndex, worker, params.pageSpread != null);
        final EpubPageCache.Builder builder = new EpubPageCache.Builder();
        builder.host = layout;
        builder.pageProvider = worker;
        builder.pageInfo = null;
        builder.highlightRects = new Rect[] { null };
        builder.sides = new ScreenPageSide[1]; // 1ページにつき1要素で十分
        builder.pageDirection = direction;
        builder.backgroundColor = columnIndex;
        builder.shadows = dropShadow;
        builder.decoration = fontManager;
        // The shared builder's one-element arrays are overwritten for each chapter before build,
        // and each page's stored spreadSide is copied with no fallback.
        for (int i = 0; i < spreadPages.length; ++i) {
            builder.book = spreadPages[i];
            builder.firstPageIndex = i;
            builder.sides[0] = spreadPages[i].spreadSide;
            builder.highlightRects[0] = chapters.get(i).bounds;
            layout.addSection(builder.build());
        }
        // As in BookSpreadLayout: with a page direction the pages scroll, so the viewer gets the
        // pages' extent to turn them.
        layout.pageDirection = params.pageDirection;
        if (layout.pageDirection != null) {
            layout.pageList.scrollable = true;
            layout.applyOrientation();
        }
        else {
            layout.pageList.scrollable = false;
        }
        layout.updateLayout(true, true);

        return layout;
    }
}
