/*
 * Bundles the search text, page and option set; options keeps the caller's Set reference, so later
 * changes to that set show up here.
 */
package com.talbeza.android.nfbookreader;

import java.util.Set;

public final class SearchQuery {
    public final String text;
    public final int page;
    public final Set<SearchController.SearchOption> options;

    public SearchQuery(String text, int page, Set<SearchController.SearchOption> options) {
        this.text = text;
        this.page = page;
        this.options = options;
    }
}
