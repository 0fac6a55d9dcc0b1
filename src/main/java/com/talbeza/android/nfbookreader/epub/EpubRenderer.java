package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.MessageFuture;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.ReaderListener;
import com.talbeza.android.nfbookreader.RecordInfo;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.render.PreviewSource;
import com.talbeza.android.nfbookreader.render.StringCallback;
import com.talbeza.android.nfbookreader.render.ViewerModel;
import com.talbeza.util.epub.Book;
import com.talbeza.util.epub.EpubContainer;
import com.talbeza.util.epub.PageProgression;
import com.talbeza.util.epub.Rendition;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * The engine behind an EPUB book: holds the render settings, the renderer pool (worker) and the
 * page type cache, and lays the current chapter list out into pages with a RenderTask on the
 * render thread.
 */
public abstract class EpubRenderer extends ReaderListener {
  protected final Context context;
  final ResourceCache styleCache = new ResourceCache();
  final RenderManager worker;
  public final LayoutState layoutState = new LayoutState();
  private final PageShadows shadows;
  private final PageImage.Builder loadingImage = new PageImage.Builder();
  private RenderConfig.Builder settings = new RenderConfig.Builder();
  private int backgroundColor;
  private boolean rightToLeft;
  private boolean preloadEnabled;
  private AdvertisementManager advertisementManager;
  private volatile RenderTask task;

  protected EpubRenderer(Context context) {
    this.context = context;
    worker = new RenderManager(context, styleCache);
    shadows = new PageShadows(context);
  }

  /**
   * The chapter whose spine is laid out, or null.
   */
  protected abstract Book getChapter();

  protected abstract List<ContentReference> buildChapters(Book book);

  public abstract EpubContainer getBook();

  public abstract void onQueryChanged(String query);

  public abstract void onSettingsChanged(StringCallback listener);

  public abstract void onEntrySelected(PreviewSource input);

  public abstract void onRequestCallback(Request2.RequestCallback callback);

  public abstract void onBookmarkSelected(RecordInfo input);

  public abstract void onReset();

  protected final boolean isSupportedMime(String mime) {
    return mime.equals("application/xhtml+xml") || mime.equals("application/x-dtbook+xml")
        || mime.equals("text/x-oeb1-document") || mime.equals("application/comic")
        || mime.equals("application/advertisement") || mime.equals("application/pdf")
        || mime.equals("image/jpeg") || mime.equals("image/png") || mime.equals("image/gif")
        || mime.equals(MediaTypes.SVG);
  }

  protected final boolean isImageType(String mime) {
    return mime.startsWith("image/") && !mime.equals(MediaTypes.SVG);
  }

  protected final void setFitWidth(boolean fitWidth) {
    settings.fitToWidthValue = fitWidth;
  }

  protected final void setAutoOpen(boolean autoOpen) {
    settings.autoOpenValue = autoOpen;
  }

  /** A book with no page progression of its own is read right to left. */
  protected final void setRightToLeft(boolean rightToLeft) {
    this.rightToLeft = rightToLeft;
  }

  public void setPreloadEnabled(boolean enabled) {
    preloadEnabled = enabled;
  }

  /** Back to the default font, size, layout mode, alignment and colour; the view size stays. */
  public void resetStyle() {
    RenderConfig.Builder defaults = new RenderConfig.Builder();
    settings.fontFaceValue = defaults.fontFaceValue;
    settings.fontScalePercentValue = defaults.fontScalePercentValue;
    settings.layoutModeValue = defaults.layoutModeValue;
    settings.pageSideValue = defaults.pageSideValue;
    backgroundColor = 0;
  }

  public void setFontFamily(EpubPages.FontType fontFamily) {
    settings.fontFaceValue = fontFamily;
  }

  /** The text size in percent. */
  public void setFontSize(float fontSize) {
    settings.fontScalePercentValue = Math.round(fontSize);
  }

  public void setBackgroundColor(int color) {
    backgroundColor = color;
  }

  public void setLayoutMode(EpubPages.BookLayoutType layoutMode) {
    settings.layoutModeValue = layoutMode;
  }

  public void setAlignment(Rendition.PageSide alignment) {
    settings.pageSideValue = alignment;
  }

  public void setScrollDirection(PageView.ScrollDirection direction) {
    settings.pageDirectionValue = direction;
  }

  public void setAnimationType(PageView.AnimationType animationType) {
    settings.pageModeValue = animationType;
  }

  public void setAdvertisementManager(AdvertisementManager manager) {
    advertisementManager = manager;
  }

  /** Media of reflowable pages is played by the reader's own player (the render setting "emp"). */
  public void setExternalMediaPlayerEnabled(boolean enabled) {
    settings.dropShadowEnabledValue = enabled;
  }

  public boolean isExternalMediaPlayerEnabled() {
    return settings.dropShadowEnabledValue;
  }

  @Override
  public void onDrawableChanged(Drawable drawable) {
    loadingImage.image = drawable;
  }

  /** The page background colour while a page loads. */
  public void onIndexChanged(int color) {
    loadingImage.index = color;
  }

  /** The selection highlight colour. */
  public void onPositionChanged(int color) {
    worker.mode = color;
  }

  /** Takes the view size; a view with no area cannot be laid out. */
  @Override
  public boolean handleTap(int width, int height) {
    settings.marginLeftValue = width;
    settings.marginTopValue = height;
    settings.portraitValue = height >= width;
    return width > 0 && height > 0;
  }

  /**
   * Lays the current chapter list out from the page or anchor in the future's payload and waits
   * for the first pages. Null when the layout was cancelled or failed.
   */
  @Override
  public ViewerModel loadContent(MessageFuture<Serializable, ?> renderScheduler) {
    Book chapter = getChapter();
    if (chapter == null) {
      return null;
    }
    RenderTask.Builder builder = new RenderTask.Builder();
    Serializable anchor = renderScheduler == null ? null : renderScheduler.payload;
    if (anchor instanceof Integer) {
      builder.pageIndex = (Integer) anchor;
    } else {
      builder.anchor = anchor;
    }
    builder.chapters = buildChapters(chapter);
    builder.chapter = chapter;
    builder.chapterIndex = chapter.getSize() == 0 && rightToLeft ? PageProgression.RIGHT_TO_LEFT : chapter.getSize();
    builder.worker = worker;
    builder.params = settings.build();
    builder.cache = styleCache;
    builder.looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    builder.fontManager = loadingImage;
    builder.dropShadow = shadows;
    builder.columnIndex = backgroundColor;
    builder.hostView = advertisementManager;
    builder.layoutOptions = preloadEnabled;
    RenderTask newTask;
    if (isFixed(builder.chapters, builder.params)) {
      newTask = advertisementManager != null ? new BookSpreadLayout(builder) : new SimpleSpreadLayout(builder);
    } else {
      newTask = new PageSpreadController(builder);
    }
    task = newTask;
    RenderManager.post(newTask);
    try {
      return newTask.resultHolder.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    } catch (ExecutionException | java.util.concurrent.CancellationException e) {
      return null;
    }
  }

  /** A book all of whose chapters are pre-paginated pages is laid out at once. */
  private static boolean isFixed(List<ContentReference> chapters, RenderConfig params) {
    for (ContentReference chapter : chapters) {
      if (new PageState(params, chapter, null, true).reflowable) {
        return false;
      }
    }
    return true;
  }

  /**
   * Stops the layout under way and gives the book's container.
   */
  public EpubContainer cancelRender() {
    RenderTask current = task;
    if (current != null) {
      current.resultHolder.cancel(false);
    }
    return getBook();
  }

  /** Stops the layout and disposes of every renderer. */
  @Override
  public void close() throws IOException {
    cancelRender();
    CountDownLatch done = new CountDownLatch(1);
    worker.handler.obtainMessage(3, done).sendToTarget();
    try {
      done.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** The spread layout the current settings give. */
  public final class LayoutState {
    public EpubPages.PageLayout getPageLayout() {
      RenderConfig.Builder current = settings;
      return current.pageSpreadValue != null ? current.pageSpreadValue
          : EpubPages.PageLayout.of(current.portraitValue, !current.portraitValue);
    }
  }
}
