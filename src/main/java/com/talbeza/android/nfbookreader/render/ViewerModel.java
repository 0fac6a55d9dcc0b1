/*
 * Abstract book model that supplies page providers by layout or page number, along with chapter
 * references, the page range, progression direction, bookmarks controller and visible pages.
 * Observers register through the public listener field to hear about changes, errors, loading and
 * pages being added or removed. release does nothing unless a subclass overrides it.
 */
package com.talbeza.android.nfbookreader.render;

import java.io.Serializable;
import java.util.List;

import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageRange;
import com.talbeza.android.nfbookreader.SearchController;
import com.talbeza.android.nfbookreader.epub.ContentReference;

public abstract class ViewerModel {
    /**
     * Public and null until assigned; the model notifies whichever listener is set here.
     */
    public ViewerModelListener listener;

    public abstract PageProvider getPageFor(SheetController.PageLayout orientation);

    public abstract PageProvider getPageAt(int pageNumber);

    public abstract PageProvider[] getPagesFor(SheetController.PageLayout orientation);

    public abstract PageRange getBookInfo();

    public abstract List<ContentReference> getChapters();

    public abstract boolean hasPages();

    public abstract int indexOf(Serializable id);

    public abstract PageProgressionDirection getSpreadLayout();

    /**
     * Does nothing by default; subclasses that hold resources can override it.
     */
    public void release() { }

    public abstract SearchController getBookmarks();

    public abstract List<CaptionedPageReference> getVisiblePages();

    /**
     * Callbacks a model sends to its single registered listener.
     */
    public interface ViewerModelListener {
        void onModelChanged(ViewerModel model);

        void onError(String errorMessage);

        void onUpdate();

        void onBookLoaded(FullscreenListener.ViewHolder view);

        void onPageAdded(ViewerModel model, PageProvider page);

        void onPageRemoved(ViewerModel model, PageProvider page);
    }
}
