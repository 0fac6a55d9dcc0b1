/*
 * Builds a fixed-layout spread pagination for a book's chapters, adds advertisement sections
 * before, between and after them, and stores the result as an EpubReaderBridge in resultHolder.
 * execute picks the page progression direction first. initSpreadPages then makes one PageState per
 * chapter, and in portrait double spreads it centres pages that have no partner. buildPagination
 * turns each page and each advertisement into a section of one EpubLayout. The direction field is
 * shared state: it must be set before initSpreadPages, because isPairable and getPageType both
 * read it.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.render.PageSide;
import com.talbeza.android.nfbookreader.render.ScreenPageSide;
import com.talbeza.util.epub.PageProgression;
import com.talbeza.util.epub.Rendition;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class BookSpreadLayout extends RenderTask {
    /**
     * One PageState per chapter, in chapter order; filled by initSpreadPages and read by
     * buildPagination, so its length equals chapters.size().
     */
    private PageState[] spreadPages;
    private PageProgressionDirection direction; // 冊子の効果ページ開き方向

    protected BookSpreadLayout(Builder builder) {
        super(builder);
    }

    @Override
    protected final void execute() {
        // Landscape single pages always run top to bottom. Otherwise chapterIndex is compared with
        // the progression values, with 0 treated as left to right; if nothing matches, only the
        // assert reacts.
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
        // Order matters: initSpreadPages reads direction through isPairable and getPageType, and
        // buildPagination reads the spreadPages it fills.
        initSpreadPages();
        EpubLayout layout = buildPagination();
        final EpubReaderBridge bridge = new EpubReaderBridge(layout, chapter, looper, RenderManager.getRenderLooper());
        resultHolder.set(bridge);
    }

    /**
     * Compares only the two contents' layout types; any other difference between them is ignored
     * here.
     */
    private static boolean isSameChapter(final ContentReference a, final ContentReference b) {
        return a.style.layoutType.equals(b.style.layoutType);
    }

    /**
     * True at the last chapter, since no following content exists; otherwise true only when the
     * next chapter has the same layout type.
     */
    private boolean isNextInSameChapter(final ContentReference content, final int chapterIndex) {
        return (chapterIndex + 1 == chapters.size()) || isSameChapter(content, chapters.get(chapterIndex + 1));
    }

    /**
     * Mirror of isNextInSameChapter for the preceding chapter, so chapter 0 always gives true.
     */
    private boolean isPrevInSameChapter(final ContentReference content, final int chapterIndex) {
        return (chapterIndex - 1 < 0) || isSameChapter(content, chapters.get(chapterIndex - 1));
    }

    /**
     * 隣のページと見開きにできるかどうか。
     */
    private boolean isPairable(final int chapterIndex) {
        final ContentReference content = chapters.get(chapterIndex);
        final Rendition.PageSide pageSide = content.style.pageSide;
        // Content whose fallback layout is prepaginated can always be paired, whatever its side.
        if (content.style.fallbackLayout.equals(Rendition.LayoutType.PREPAGINATED)) {
            return true;
        }
        // The leading side of a spread (left in left-to-right order, right otherwise) needs a
        // compatible next chapter, and the trailing side a compatible previous one. For example,
        // in right-to-left order a RIGHT page at index 3 is pairable only if chapter 3 is last or
        // chapter 4 has the same layout type.
        if (direction.equals(PageProgressionDirection.LEFT_TO_RIGHT)) {
            if (pageSide.equals(Rendition.PageSide.LEFT)) {
                return isNextInSameChapter(content, chapterIndex);
            }
            if (pageSide.equals(Rendition.PageSide.RIGHT)) {
                return isPrevInSameChapter(content, chapterIndex);
            }
        } else {
            if (pageSide.equals(Rendition.PageSide.RIGHT)) {
                return isNextInSameChapter(content, chapterIndex);
            }
            if (pageSide.equals(Rendition.PageSide.LEFT)) {
                return isPrevInSameChapter(content, chapterIndex);
            }
        }
        // Pages on any other side, such as CENTER, count as pairable.
        return true;
    }

    /**
     * パラメータとして渡された chapters をもとに、スプレッドページの構成を作成する。
     */
    private void initSpreadPages() {
        // No explicit side is passed here, yet getPageType later asserts that every spreadSide is
        // non-null.
        spreadPages = new PageState[chapters.size()];
        for (int i = 0; i < spreadPages.length; ++i) {
            spreadPages[i] = new PageState(params, chapters.get(i), null, isPairable(i), true);
            assert !spreadPages[i].reflowable;
        }
        // Only portrait double spreads need verso and recto pages checked for partners.
        if (params.pageSpread == EpubPages.PageLayout.PORTRAIT_DOUBLE) {
            adjustPortraitDouble();
        }
    }

    /**
     * Centres any verso not followed by a recto and any recto not preceded by a verso, so every
     * remaining verso and recto forms a pair. Example: VERSO, VERSO, RECTO centres the first page
     * and leaves the last two as a pair. Replacements go straight into the array, so a later recto
     * checks the already-updated previous entry.
     */
    private void adjustPortraitDouble() {
        for (int i = 0; i < spreadPages.length; ++i) {
            switch (getPageType(i)) {
                case VERSO:
                    if (getPageType(i + 1) != PageSide.RECTO) {
                        spreadPages[i] = new PageState(params, chapters.get(i), Rendition.PageSide.CENTER, isPairable(i), true);
                    }
                    break;

                case RECTO:
                    if (getPageType(i - 1) != PageSide.VERSO) {
                        spreadPages[i] = new PageState(params, chapters.get(i), Rendition.PageSide.CENTER, isPairable(i), true);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Converts the screen side at accessIndex into a verso or recto position for the current
     * direction. Out-of-range indexes give null, which equals neither VERSO nor RECTO, so the
     * first and last pages compare as having no partner.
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
     * BookSpreadLayoutでは、即座にページ構造が作成される。
     */
    private EpubLayout buildPagination() {
        // params.pageSpread != null tells the layout whether spreads are in use. One builder
        // serves every chapter section, and its one-element sides and highlightRects arrays are
        // overwritten before each build.
        final EpubLayout layout = new EpubLayout(direction, chapters, pageIndex, worker, params.pageSpread != null,
                layoutOptions);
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

        // ここから、登録済みの広告を取得して先頭ページに挿入する
        AdvertisementManager.Advertisement[] ads;
        // sectionIndex counts every section added, advertisements included, so it runs ahead of
        // the chapter index i once any advertisement is inserted.
        int sectionIndex = 0;
        AdvertisementManager adManager = hostView;
        if (adManager != null) {
            // Advertisements are looked up by page key: 0 for before the first chapter, i + 1 for
            // after chapter i, and -1 for after the last chapter.
            adManager.lastPage = spreadPages.length;
            adManager.removeAfterPage(chapters.size() + 1);
            ads = adManager.getAdvertisementsForPage(0);
        }
        else {
            ads = null;
        }
        if (ads != null) {
            for (final AdvertisementManager.Advertisement ad: ads) {
                addAdvertisementPage(layout, sectionIndex, ad);
                ad.sequence = sectionIndex;
                ++sectionIndex;
            }
        }
        // ここまで、登録済みの広告を取得して先頭ページに挿入する

        for (int i = 0; i < spreadPages.length; ++i) {
            if (adManager != null) {
                // Maps each chapter's section index to its chapter index; with two leading
                // advertisements, chapter 0 is stored under section 2.
                adManager.pageAdIndex.put(sectionIndex, i);
            }
            builder.book = spreadPages[i];
            builder.firstPageIndex = sectionIndex;
            ++sectionIndex;
            ScreenPageSide side = spreadPages[i].spreadSide;
            // An unset side continues from the side the previous chapter left in builder.sides[0].
            // Advertisement sections use their own builder, so they do not break this alternation.
            if (side == null) {
                // 見開き位置が未定なら、直前のページの次の位置にする
                if (i > 0) {
                    side = builder.sides[0].opposite();
                } else {
                    side = ScreenPageSide.fromPosition(PageSide.VERSO, direction);
                }
            }
            builder.sides[0] = side;
            builder.highlightRects[0] = chapters.get(i).bounds;
            layout.addSection(builder.build());

            // このページの後に表示する広告を挿入する
            if (adManager != null) {
                ads = adManager.getAdvertisementsForPage(i + 1);
            }
            else {
                ads = null;
            }
            if (ads != null) {
                for (final AdvertisementManager.Advertisement ad: ads) {
                    // Unlike the leading and trailing loops, this loop skips null entries.
                    if (ad != null) {
                        addAdvertisementPage(layout, sectionIndex, ad);
                        ad.sequence = sectionIndex;
                        ++sectionIndex;
                    }
                }
            }
        }

        // ここから、登録済みの広告を取得して最終ページに挿入する
        if (adManager != null) {
            ads = adManager.getAdvertisementsForPage(-1);
        }
        else {
            ads = null;
        }
        if (ads != null) {
            for (final AdvertisementManager.Advertisement ad: ads) {
                addAdvertisementPage(layout, sectionIndex, ad);
                ad.sequence = sectionIndex;
                ++sectionIndex;
            }
        }
        // ここまで、登録済みの広告を取得して最終ページに挿入する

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

    /**
     * Adds one section for an advertisement: a prepaginated, centred ContentReference sized to the
     * advertisement and shown across the whole spread. Its builder is set up the same way as the
     * chapter builder, so the page gets the same direction, background and decoration.
     */
    private void addAdvertisementPage(final EpubLayout layout, final int sectionIndex, final AdvertisementManager.Advertisement ad) {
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

        // ここから、追加ページ各種基礎の作成
        String href = null;
        try {
            // UTF-8 is available on every Java platform, so the checked exception does not occur
            // in practice and href ends up set.
            href = URLEncoder.encode("advertisement-" + ad.id, "UTF-8");
        }
        catch (final UnsupportedEncodingException e) {
        }
        final Rendition style = new Rendition(
            Rendition.ViewportMode.AUTO,
            Rendition.PageSide.CENTER,
            Rendition.Orientation.BOTH,
            null,
            Rendition.LayoutType.PREPAGINATED,
            Rendition.DeviceOrientation.LANDSCAPE,
            Rendition.AccessScroll.NONE,
            Rendition.AccessOrientation.BOTH,
            Rendition.LayoutType.UNDEFINED
        );
        // Only the advertisement's size is kept, at the origin: ad bounds (100, 50, 400, 250) give
        // (0, 0, 300, 200), which also becomes the section's highlight rectangle.
        final Rect bounds = new Rect(0, 0, ad.bounds.width(), ad.bounds.height());
        final ContentReference addPage = new ContentReference(
            href,
            "",
            chapters.get(0).uriResolver,
            "",
            "application/advertisement",
            style,
            0,
            bounds,
            null
        );
        // ここまで、追加ページ各種基礎の作成

        builder.book = new PageState(params, addPage, null, true, true);
        builder.firstPageIndex = sectionIndex;
        // The side is set to SPREAD here, even though the PageState above was built with no side.
        builder.sides[0] = ScreenPageSide.SPREAD;
        builder.highlightRects[0] = bounds;
        layout.addSection(builder.build());
    }
}
