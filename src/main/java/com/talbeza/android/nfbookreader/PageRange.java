/*
 * Describes which part of the content is loaded: whether the first and last spines are in, the
 * first and last loaded pages, and the preload and cache windows. The nested mutable class keeps
 * each value in a volatile field. Single getters read one field without locking, while the methods
 * that read or write several fields hold the object's lock so they see or leave a consistent set.
 */
package com.talbeza.android.nfbookreader;

/**
 * 読み込み済みのページの範囲を表す状態
 */
public interface PageRange {
    /**
     * 最初のspineと最後のspine両方が読み込み済みか
     */
    boolean isAllLoaded();

    /**
     * 最初のspineが読み込み済みか
     */
    boolean isFirstLoaded();

    /**
     * 最後のspineが読み込み済みか
     */
    boolean isLastLoaded();

    /**
     * 読み込み済みページの数
     */
    int pageCount();

    /**
     * 最初のページ
     */
    int firstPage();

    /**
     * 最後のページ
     */
    int lastPage();

    /**
     * プリロード範囲の最初のページ
     */
    int preloadStart();

    /**
     * プリロード範囲の最後のページ
     */
    int preloadEnd();

    /**
     * キャッシュ範囲の最初のページ
     */
    int cacheStart();

    /** 
     * キャッシュ範囲の最後のページ
     */
    int cacheEnd();

    /**
     * 値を更新可能なPageRange実装
     */
    final class MutablePageRange implements PageNoManager {

        /** 最初のspineが読み込み済みか */
        private volatile boolean firstLoaded = false;
        /** 最後のspineが読み込み済みか */
        private volatile boolean lastLoaded = false;
        /** 最初のページ */
        private volatile int     firstPage = 0;
        /** 最後のページ */
        private volatile int     lastPage = 0;
        /** プリロード範囲の最初のページ */
        private volatile int     preloadStart = 0;
          /** プリロード範囲の最後のページ */
        private volatile int     preloadEnd = 0;
          /** キャッシュ範囲の最初のページ */
        private volatile int     cacheStart = 0;
          /** キャッシュ範囲の最後のページ */
        private volatile int     cacheEnd = 0;

        /** 最初と最後のspine両方が読み込み済みか */
        @Override
        public final synchronized boolean isAllLoaded() {
            // Synchronized so that both flags come from the same copyFrom or reset.
            return firstLoaded && lastLoaded;
        }

        /** 最初のspineが読み込み済みか */
        @Override
        public final boolean isFirstLoaded() {
            return firstLoaded;
        }

        /** 最後のspineが読み込み済みか */
        @Override
        public final boolean isLastLoaded() {
            return lastLoaded;
        }

        /** firstPageからlastPageまでのページ数 */
        @Override
        public final synchronized int pageCount() {
            // Counts both ends: firstPage 3 and lastPage 7 give 5; right after reset both are 0,
            // which gives 1.
            return lastPage - firstPage + 1;
        }

        /** 最初のページ */
        @Override
        public final int firstPage() {
            return firstPage;
        }

        /** 最後のページ */
        @Override
        public final int lastPage() {
            return lastPage;
        }

        /**
         * プリロード範囲の最初のページ
         */
        @Override
        public final int preloadStart() {
            return preloadStart;
        }

        /**
         * プリロード範囲の最後のページ
         */
        @Override
        public final int preloadEnd() {
            return preloadEnd;
        }

        /**
         * キャッシュ範囲の最初のページ
         */
        @Override
        public final int cacheStart() {
            return cacheStart;
        }

        /**
         * キャッシュ範囲の最後のページ
         */
        @Override
        public final int cacheEnd() {
            return cacheEnd;
        }

        /**
         * 指定のPageRangeの値をコピーする
         * @param r コピー元
         */
        public final synchronized void copyFrom(PageRange r) {
            // Each value is read through r's getters one at a time, and this lock does not hold r
            // still; a null r throws NullPointerException before anything changes.
            firstLoaded = r.isFirstLoaded();
            lastLoaded = r.isLastLoaded();
            firstPage = r.firstPage();
            lastPage = r.lastPage();
            preloadStart = r.preloadStart();
            preloadEnd = r.preloadEnd();
            cacheStart = r.cacheStart();
            cacheEnd = r.cacheEnd();
        }

        /**
         * 読み込み状態と最初/最後のページを初期状態に戻す
         */
        public final synchronized void reset() {
            // The preload and cache bounds are left as they were.
            lastPage = firstPage = 0;
            firstLoaded = lastLoaded = false;
        }
    }
}
