/*
 * Copies a Builder's mutable fields into final ones at build time, so later changes to the Builder
 * leave a built config as it was. Equality and hashing compare the listed settings as one array,
 * element by element. Configs built from identical Builder values therefore act as one key. The
 * two width getters and singleHeight all read from the view size the Builder held.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.util.epub.Rendition;

import java.util.Arrays;

/**
 * The settings pages are rendered with, fixed once built; equal settings give equal keys, so the
 * page type cache is kept per settings. marginLeft and marginTop carry the view's width and height.
 */
final class RenderConfig {
    final int marginLeft;
    final int marginTop;
    final boolean portrait;
    final int fontScalePercent;
    final EpubPages.FontType fontFace;
    final String language;
    final String standardFontFamily;
    final String fixedFontFamily;
    final EpubPages.BookLayoutType layoutMode;
    final Rendition.PageSide pageSide;
    final boolean fitToWidth;
    final boolean autoOpen;
    final EpubPages.PageLayout pageSpread;
    final String reflowableStyleSheet;
    final String prepaginatedStyleSheet;
    final String defaultStyleSheet;
    final int marginLeftPx;
    final int marginTopPx;
    final int marginBottomPx;
    final int marginRightPx;
    final int dropShadowWidth;
    final boolean dropShadowEnabled;
    final PageView.AnimationType pageMode;
    final boolean fixedHeight;
    final PageView.ScrollDirection pageDirection;
    final int singleHeight;
    final int spreadWidth;

    /**
     * singleHeight and spreadWidth are set from the already assigned marginTop and marginLeft. The
     * language requires these two assignments to come after the fields they read.
     */
    private RenderConfig(Builder b) {
        marginLeft = b.marginLeftValue;
        marginTop = b.marginTopValue;
        portrait = b.portraitValue;
        fontScalePercent = b.fontScalePercentValue;
        fontFace = b.fontFaceValue;
        language = b.languageValue;
        standardFontFamily = b.fontFamilyValue;
        fixedFontFamily = b.fixedFontFamilyValue;
        layoutMode = b.layoutModeValue;
        pageSide = b.pageSideValue;
        fitToWidth = b.fitToWidthValue;
        autoOpen = b.autoOpenValue;
        pageSpread = b.pageSpreadValue;
        reflowableStyleSheet = b.reflowableStyleSheetValue;
        prepaginatedStyleSheet = b.prepaginatedStyleSheetValue;
        defaultStyleSheet = b.defaultStyleSheetValue;
        marginLeftPx = b.marginLeftPxValue;
        marginTopPx = b.marginTopPxValue;
        marginBottomPx = b.marginBottomPxValue;
        marginRightPx = b.marginRightPxValue;
        dropShadowWidth = b.dropShadowWidthValue;
        dropShadowEnabled = b.dropShadowEnabledValue;
        pageMode = b.pageModeValue;
        // fixedHeight takes the Builder's prepaginatedValue, not a field of the same name.
        fixedHeight = b.prepaginatedValue;
        pageDirection = b.pageDirectionValue;
        singleHeight = marginTop;
        spreadWidth = marginLeft;
    }

    /**
     * spreadWidth equals marginLeft, so this and getSingleWidth return the same number, e.g. 1080
     * for a view 1080 pixels wide.
     */
    int getSpreadWidth() {
        return spreadWidth;
    }

    int getSingleWidth() {
        return marginLeft;
    }

    /**
     * The array is what equality and hashing see. A setting added to the class but not here would
     * let configs differing only in it compare equal and share a key. singleHeight and spreadWidth
     * are left out because they only copy marginTop and marginLeft.
     */
    private Object[] values() {
        return new Object[] {marginLeft, marginTop, portrait, fontScalePercent, fontFace, language,
                standardFontFamily, fixedFontFamily, layoutMode, pageSide, fitToWidth, autoOpen, pageSpread,
                reflowableStyleSheet, prepaginatedStyleSheet, defaultStyleSheet, marginLeftPx, marginTopPx,
                marginBottomPx, marginRightPx, dropShadowWidth, dropShadowEnabled, pageMode, fixedHeight,
                pageDirection};
    }

    @Override
    public boolean equals(Object o) {
        // Boxed ints and booleans compare by value and enums by identity, so configs match field
        // for field. Two null strings or two null pageSpread values count as equal.
        return o instanceof RenderConfig && Arrays.equals(values(), ((RenderConfig) o).values());
    }

    @Override
    public int hashCode() {
        // Hashes the same array equals compares, so equal configs always give equal hashes.
        return Arrays.hashCode(values());
    }

    /**
     * Mutable and reusable: each build call snapshots the values held at that moment. Fields never
     * set keep the defaults below.
     */
    static final class Builder {
        int marginLeftValue;
        int marginTopValue;
        boolean portraitValue = true;
        int fontScalePercentValue = 100;
        EpubPages.FontType fontFaceValue = EpubPages.FontType.AUTHOR;
        String languageValue = "ja";
        String fontFamilyValue = "sans-serif";
        String fixedFontFamilyValue = "monospace";
        EpubPages.BookLayoutType layoutModeValue = EpubPages.BookLayoutType.REFLOWABLE;
        Rendition.PageSide pageSideValue = Rendition.PageSide.DEFAULT;
        boolean fitToWidthValue = true;
        boolean autoOpenValue = true;
        /**
         * pageSpreadValue, pageModeValue and pageDirectionValue start as null and reach the config
         * as null unless set.
         */
        EpubPages.PageLayout pageSpreadValue;
        String reflowableStyleSheetValue = "";
        String prepaginatedStyleSheetValue = "";
        String defaultStyleSheetValue = "";
        int marginLeftPxValue = 30;
        int marginTopPxValue = 30;
        int marginBottomPxValue = 10;
        int marginRightPxValue = 10;
        int dropShadowWidthValue = -1;
        boolean dropShadowEnabledValue;
        PageView.AnimationType pageModeValue;
        boolean prepaginatedValue;
        PageView.ScrollDirection pageDirectionValue;

        RenderConfig build() {
            return new RenderConfig(this);
        }
    }
}
