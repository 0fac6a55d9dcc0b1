/*
 * Derives page-number facts from the PageRange it extends, through default methods. Being fixed
 * and being available both follow isAllLoaded. The maximum number is lastPage, and both the offset
 * and the first index are firstPage.
 */
package com.talbeza.android.nfbookreader;

/**
 * ページ番号の管理情報です。ページ範囲から表示用の番号を導きます。
 */
public interface PageNoManager extends PageRange {
    /**
     * @return 全ページの読み込みが済み、ページ番号が確定していれば true
     */
    default boolean isFixed() {
        return isAllLoaded();
    }

    default boolean isAvailable() {
        return isAllLoaded();
    }

    /**
     * @return 最後のページ番号
     */
    default int getMaxPageNo() {
        return lastPage();
    }

    /**
     * @return 先頭ページの番号。ページ番号からこれを引くと 0 始まりの位置になります
     */
    default int getPageNoOffset() {
        return firstPage();
    }

    default int getFirstPageIndex() {
        return firstPage();
    }

    /**
     * @return 範囲の先頭に空白ページを加えるなら true。この範囲は空白ページを持ちません
     */
    default boolean addsBlankAtStart() {
        // Neither end gets a blank page unless an implementation overrides these.
        return false;
    }

    default boolean addsBlankAtEnd() {
        return false;
    }
}
