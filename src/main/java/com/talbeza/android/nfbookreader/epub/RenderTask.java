package com.talbeza.android.nfbookreader.epub;

import android.os.Looper;

import com.talbeza.guava.util.concurrent.SettableFuture;
import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.render.ViewerModel;
import com.talbeza.util.epub.Book;

import java.io.Serializable;
import java.util.List;

/**
 * Lays a book's chapters out into pages on the render thread and sets the resulting model into
 * resultHolder. Cancelling resultHolder stops the task.
 */
abstract class RenderTask implements Runnable {
    static final class Builder {
        int pageIndex;
        Serializable anchor;
        List<ContentReference> chapters;
        Book chapter;
        int chapterIndex;
        RenderManager worker;
        RenderConfig params;
        ResourceCache cache;
        Looper looper;
        PageImage.Builder fontManager;
        PageShadows dropShadow;
        int columnIndex;
        AdvertisementManager hostView;
        boolean layoutOptions;
    }

    final List<ContentReference> chapters;
    /** The book's page progression, one of the PageProgression values. */
    final int chapterIndex;
    final int pageIndex;
    final RenderManager worker;
    final RenderConfig params;
    final ResourceCache cache;
    /** The looper the model reports to. */
    final Looper looper;
    final Book chapter;
    final SettableFuture<ViewerModel> resultHolder = SettableFuture.create();
    /** The page decoration shown while a page loads. */
    final PageImage.Builder fontManager;
    final PageShadows dropShadow;
    /** The page background colour. */
    final int columnIndex;
    final AdvertisementManager hostView;
    /** Whether the layout's pages are preloaded. */
    final boolean layoutOptions;

    protected RenderTask(Builder builder) {
        chapters = builder.chapters;
        chapterIndex = builder.chapterIndex;
        pageIndex = builder.pageIndex;
        worker = builder.worker;
        params = builder.params;
        cache = builder.cache;
        looper = builder.looper;
        chapter = builder.chapter;
        fontManager = builder.fontManager;
        dropShadow = builder.dropShadow;
        columnIndex = builder.columnIndex;
        hostView = builder.hostView;
        layoutOptions = builder.layoutOptions;
    }

    public boolean isCancelled() {
        return resultHolder.isCancelled();
    }

    protected abstract void execute();

    @Override
    public final void run() {
        if (!isCancelled()) {
            execute();
        }
    }
}
