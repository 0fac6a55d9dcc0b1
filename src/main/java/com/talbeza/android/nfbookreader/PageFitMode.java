package com.talbeza.android.nfbookreader;

/**
 * How a page is fitted into the view: the whole page, its width, or its height. 0 means not chosen.
 */
public final class PageFitMode {
    public static final int FIT_PAGE = 1;
    public static final int FIT_WIDTH = 2;
    public static final int FIT_HEIGHT = 3;

    private PageFitMode() {}
}
