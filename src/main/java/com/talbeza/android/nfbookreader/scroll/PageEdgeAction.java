/*
 * Enumerates three edge actions: switch sheet, switch page, or scroll to the end then switch
 * sheet.
 */
package com.talbeza.android.nfbookreader.scroll;

/**
 * <li>{@link #SWITCH_SHEET}：シートを切り替える動作を行います。
 * <li>{@link #SWITCH_PAGE}：ページを切り替える動作を行います。
 */
public enum PageEdgeAction
{
    /**
     * シートを切り替える動作を行います。
     */
    SWITCH_SHEET,

    /**
     * ページを切り替える動作を行います。
     */
    SWITCH_PAGE,

    SCROLL_TO_END_OR_SWITCH_SHEET,
}
