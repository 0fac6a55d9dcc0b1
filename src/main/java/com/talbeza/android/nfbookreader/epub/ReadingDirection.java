package com.talbeza.android.nfbookreader.epub;

/**
 * How a document is paginated: not at all, in pages laid right to left (vertical writing), or in
 * pages laid top to bottom (horizontal writing).
 */
public enum ReadingDirection {
    NONE,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM;

    public static ReadingDirection fromFlags(boolean paginated, boolean horizontal) {
        if (!paginated) {
            return NONE;
        }
        return horizontal ? TOP_TO_BOTTOM : RIGHT_TO_LEFT;
    }
}
