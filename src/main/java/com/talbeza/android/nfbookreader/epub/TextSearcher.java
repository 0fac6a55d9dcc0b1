/*
 * Runs a text search chapter by chapter. search normalizes the query and asks the starting
 * chapter's render manager for match positions. SearchResultCallback picks the first match at or
 * after (or at or before) the start, and searchNext moves to neighbouring chapters until a match
 * is found or none remain. cancel and reset then step to the next or previous match, crossing
 * chapters at the ends, and stop clears all state. While busy marks an outstanding request, new
 * searches and steps return without doing anything.
 */
package com.talbeza.android.nfbookreader.epub;

import java.util.Set;

import com.talbeza.android.nfbookreader.Consumer;
import com.talbeza.android.nfbookreader.SearchController;
import com.talbeza.android.nfbookreader.Step;

public final class TextSearcher implements SearchController {
    public interface SearchFinder {
        EpubPageCache findChapter(int position);

        EpubPageCache findNeighborChapter(EpubPageCache pageCache, Step step, boolean wrap);

        void clearPageInfoSource();
    }

    private final SearchFinder finder;
    private SearchResultReceiver resultReceiver;
    private Set<SearchOption> options;
    EpubPageCache currentPage;
    /**
     * Holds the starting chapter until any chapter returns matches, then becomes null; reaching it
     * again through searchNext means a full loop found nothing.
     */
    EpubPageCache matchedPage;
    private String query;
    private String normalizedQuery;
    int[] matchPositions;
    int matchIndex;
    boolean busy;
    boolean active;

    public TextSearcher(SearchFinder finder) {
        this.finder = finder;
    }

    @Override
    public final void setResultReceiver(SearchResultReceiver receiver) {
        resultReceiver = receiver;
    }

    /**
     * 0x60 is the distance between the Hiragana and Katakana Unicode blocks, so U+3042 becomes
     * U+30A2; the ranges also cover the two iteration marks.
     */
    private static String toKatakana(String hiragana) {
        StringBuilder builder = new StringBuilder(hiragana.length());
        for (int i = 0; i < hiragana.length(); i += 1) {
            char c = hiragana.charAt(i);
            if (('ぁ' <= c && c <= 'ゖ')
                    || ('ゝ' <= c && c <= 'ゞ')) {
                c = (char) (c + 0x60); // Convert Hiragana to Katakana.
            }
            builder.append(c);
        }
        return builder.toString();
    }

    @Override
    public final void search(String query, int begin, Set<SearchOption> modes) {
        // A call made while a request is pending is dropped without reporting a result.
        if (busy) return;
        stop();
        EpubPageCache current = finder.findChapter(begin);
        // stop() has already cleared active, so after an error, steps report ERROR and late
        // results are ignored.
        if (current == null) reportError();
        else {
            active = true;
            options = modes;
            currentPage = matchedPage = current;
            String lower;
            String upper;
            lower = upper = query;
            // Two copies are kept. lower is lower-cased and has Katakana turned into Hiragana;
            // upper is upper-cased and has Hiragana turned into Katakana, each only when its
            // option is set. With both options, 'カナ' gives lower 'かな' and upper 'カナ'.
            if (options.contains(SearchOption.IGNORE_CASE)) {
                lower = lower.toLowerCase();
                upper = upper.toUpperCase();
            }
            if (options.contains(SearchOption.IGNORE_KANA_TYPE)) {
                StringBuilder builder = new StringBuilder(lower.length());
                for (int i = 0; i < lower.length(); i += 1) {
                    char c = lower.charAt(i);
                    if (('ァ' <= c && c <= 'ヶ')
                            || ('ヽ' <= c && c <= 'ヾ')) {
                        c -= 0x60; // Convert Katakana to Hiragana.
                    }
                    builder.append(c);
                }
                lower = builder.toString();
                upper = toKatakana(upper);
            }
            this.query = lower;
            normalizedQuery = upper;
            if (options.contains(SearchOption.BACKWARD)) {
                searchFrom(begin, Step.BACKWARD);
            }
            else {
                searchFrom(begin, Step.FORWARD);
            }
        }
    }

    private void searchFrom(int position, Step direction) {
        busy = true;
        // Cleared so that a chapter without matches leaves no old positions for cancel or reset to
        // step through.
        matchPositions = null;
        EpubPageCache current = currentPage;
        String query = this.query;
        String q = normalizedQuery;
        SearchResultCallback callback = this.new SearchResultCallback(position, direction);
        RenderManager manager = current.pageProvider;
        RenderSpec spec = current.book.pageInfo;
        ReadingDirection angle = current.getOptions();
        PageIndexConsumer responder = new PageIndexConsumer(current, callback);
        FindTextRectsCallback page = new FindTextRectsCallback(manager, responder, query, q);
        manager.addRequest(spec, angle, page);
    }

    /**
     * Receives the match positions for one chapter. Example: with results {5, 40, 90} and a start
     * of 50, a forward search picks index 2 and a backward one picks index 1. With no qualifying
     * match, or an empty array, the search moves on to the next chapter.
     */
    private final class SearchResultCallback implements Consumer<int[]> {
        private final int startPosition;
        private final Step direction;

        @Override
        public final void accept(int[] result) {
            boolean found = false;
            // busy is cleared before the active check, so a result arriving after stop still frees
            // the searcher.
            busy = false;
            if (!active) return;
            if (result.length != 0) {
                matchedPage = null;
                matchPositions = result;
                if (direction == Step.BACKWARD) {
                    // These sentinels come only from search's begin: a backward search from
                    // Integer.MIN_VALUE takes the first match, and a forward one from
                    // Integer.MAX_VALUE takes the last.
                    if (startPosition == Integer.MIN_VALUE) {
                        found = true;
                        matchIndex = 0;
                    }
                    else {
                        for (int i = result.length - 1; i >= 0; i -= 1) {
                            if (result[i] <= startPosition) {
                                matchIndex = i;
                                found = true;
                                break;
                            }
                        }
                    }
                }
                else if (startPosition == Integer.MAX_VALUE) {
                    found = true;
                    matchIndex = result.length - 1;
                }
                else {
                    for (int i = 0; i < result.length; i += 1) {
                        if (result[i] >= startPosition) {
                            matchIndex = i;
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    showMatch();
                    return;
                }
            }
            searchNext(direction);
        }

        public SearchResultCallback(int startPosition, Step direction) {
            this.startPosition = startPosition;
            this.direction = direction;
        }
    }

    final void searchNext(Step direction) {
        EpubPageCache currentPage = finder.findNeighborChapter(this.currentPage, direction, options.contains(SearchOption.WRAP));
        // Stops with NOT_FOUND when there is no neighbour or the search has come back to the
        // unmatched starting chapter. New chapters are searched from their start going forward and
        // from their end going backward.
        if (currentPage == null || currentPage == matchedPage)
            reportResult(SearchResult.NOT_FOUND, Integer.MIN_VALUE);
        else {
            this.currentPage = currentPage;
            switch (direction) {
                case FORWARD:
                    searchFrom(Integer.MIN_VALUE, direction);
                    break;
                case BACKWARD:
                    searchFrom(Integer.MAX_VALUE, direction);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void cancel() {
        // Steps to the next match in the current chapter, or else searches forward from the
        // neighbouring chapter. Reports ERROR when no search is active and does nothing while a
        // request is pending.
        if (!active) reportError();
        else {
            while (busy) return;
            while (matchPositions != null && matchIndex + 1 < matchPositions.length) {
                matchIndex += 1;
                showMatch();
                return;
            }
            searchNext(Step.FORWARD);
        }
    }

    @Override
    public final void reset() {
        // Mirrors cancel: steps to the previous match, or else searches backward from the
        // neighbouring chapter.
        if (!active) reportError();
        else {
            while (busy) return;
            while (matchPositions != null && matchIndex > 0) {
                matchIndex = matchIndex - 1;
                showMatch();
                return;
            }
            searchNext(Step.BACKWARD);
        }
    }

    @Override
    public final void stop() {
        active = false;
        normalizedQuery = null;
        query = null;
        options = null;
        currentPage = matchedPage = null;
        matchPositions = null;
        // finder.clearPageInfoSource is called even when no search was running.
        finder.clearPageInfoSource();
    }

    final void showMatch() {
        // Attaches the normalized queries and the match index to the current chapter before
        // reporting the matched position.
        currentPage.pageInfoSource = new Renderer.TextHit(query, normalizedQuery, matchIndex);
        reportResult(SearchResult.FOUND, matchPositions[matchIndex]);
    }

    private void reportError() {
        reportResult(SearchResult.ERROR, Integer.MIN_VALUE);
    }

    private void reportResult(SearchResult result, int position) {
        // Results are dropped when no receiver is set.
        if (resultReceiver != null) resultReceiver.onResult(result, position);
    }
}
