/*
 * Contract for a page-based text search: a query starts at a page with SearchOption flags, and
 * results reach the registered SearchResultReceiver as a SearchResult with a page number.
 */
package com.talbeza.android.nfbookreader;

import java.util.EventListener;
import java.util.Set;

public interface SearchController {
    public static enum SearchOption {
        IGNORE_CASE,
        IGNORE_KANA_TYPE,
        WRAP,
        BACKWARD
    }

    public static enum SearchResult {
        FOUND,
        NOT_FOUND,
        ERROR
    }

    public static interface SearchResultReceiver extends EventListener {
        void onResult(SearchResult result, int page);
    }

    void reset();
    void setResultReceiver(SearchResultReceiver receiver);
    void search(String query, int page, Set<SearchOption> opts);
    void cancel();
    void stop();
}
