/*
 * Wraps another page factory and sets each page's spread flag before passing the pages on. Both
 * methods cast the pages to EpubPageRenderer, so the factory only works with that page type.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.render.AbstractPageView;
import com.talbeza.android.nfbookreader.render.PageFactory;
import com.talbeza.android.nfbookreader.render.PageProvider;

/**
 * Marks each page with whether it is shown as part of a spread before handing it to the delegate.
 */
final class SelectionResetFilter extends PageFactory {
    private final PageFactory<? super EpubPageRenderer> delegate;

    public SelectionResetFilter(PageFactory<? super EpubPageRenderer> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final PageProvider createPage(AbstractPageView page) {
        EpubPageRenderer first = (EpubPageRenderer)page;
        first.spread = false;
        return delegate.createPage(first);
    }

    @Override
    public final PageProvider createSpread(AbstractPageView left,
                                           AbstractPageView right) {
        EpubPageRenderer first = (EpubPageRenderer)left;
        EpubPageRenderer second = (EpubPageRenderer)right;

        // Each side is marked as part of a spread only if the other side is present, so a spread
        // with a missing side is treated as a single page.
        if (first != null) {
            first.spread = (second != null);
        }

        if (second != null) {
            second.spread = (first != null);
        }
        return delegate.createSpread(first, second);
    }
}
