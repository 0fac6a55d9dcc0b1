/*
 * Wraps another AbstractPageView and forwards page count, page size, first and last index,
 * current-page info and refresh to it. Content queries such as hit tests, text, layout and tags
 * return null or empty values instead. Each session draws at most a background fill and returns a
 * default RenderParams. Touch events go to a TapDetector together with the last marker passed to
 * onMarkerSelected.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.TaggedValue;
import com.talbeza.android.nfbookreader.epub.EpubPages.BookLayoutType;
import com.talbeza.util.epub.Rendition;

public final class DelegatingPage extends AbstractPageView {

  /**
   * The page that the count, size, index and refresh calls are forwarded to. The constructor
   * rejects null, so forwarding never meets a null target.
   */
  final AbstractPageView wrapped;

  /**
   * 描画時に背景を塗りつぶしたくない場合はtrue
   */
  final boolean skipBackground;

  /**
   * Throws NullPointerException for a null wrapped page; skipBackground is stored as given.
   */
  public DelegatingPage(AbstractPageView wrapped, boolean skipBackground) {

    if (wrapped == null) {
      throw new NullPointerException();
    }

    this.wrapped = wrapped;
    this.skipBackground = skipBackground;
  }

  @Override
  public int getPageCount() {

    return wrapped.getPageCount();
  }

  @Override
  public IntSize getPage() {

    return wrapped.getPage();
  }

  @Override
  public PageSession createSession() {

    // Each call builds an independent session with its own TapDetector and stored marker, so two
    // sessions never share touch state.
    return new PageSession() {

      private final TapDetector tapDetector = new TapDetector();

      private MotionEventListener marker;

      // Draws no page content. After the release check it fills the background only when
      // skipBackground is false. It then returns a default RenderParams with GOOD quality and
      // PLAIN tile mode.
      @Override
      public RenderParams drawPage(Canvas c, PageViewport viewport, PageProvider.RenderCallback observer, boolean selection) {

        checkNotReleased();

        if (!skipBackground) {

          GraphicsUtils.fillBackground(c, wrapped.getFirstPageIndex());
        }

        return new RenderParams();
      }

      @Override
      public void onPause() {

        // do nothing
      }

      @Override
      public void onResume() {

        // do nothing
      }

      @Override
      public void onLongPress(TapEvent ev) {

        // do nothing
      }

      @Override
      public void onTouchEvent(TouchEvent ev) {

        // marker stays null until onMarkerSelected is called; the detector always receives the
        // most recently stored marker.
        tapDetector.dispatchTouch(ev, marker);
      }

      @Override
      public void onTap(PageListener cb) {

        // do nothing
      }

      @Override
      public void onMarkerSelected(MotionEventListener marker) {

        // Replaces the marker that later touch events are dispatched with.
        this.marker = marker;
      }

      @Override
      public void onLinkClicked(String link, int delay) {

        // do nothing
      }

      @Override
      public boolean onHit(PointF pt) {

        // do nothing
        return false;
      }

      @Override
      public void onViewportChanged(PageView.ScrollState ev) {

        // do nothing
      }
    };
  }

  @Override
  public int getDisplayPageCount() {

    // Does not delegate; the result is the constant Integer.MIN_VALUE.
    return Integer.MIN_VALUE;
  }

  @Override
  public RectF getBounds() {

    // Built from the wrapped page size on every call, so it follows any change in that size.
    return wrapped.getPage().toRectF();
  }

  @Override
  public String getTitle() {

    return "";
  }

  @Override
  public void refresh() {

    wrapped.refresh();
  }

  @Override
  public int getFirstPageIndex() {

    return wrapped.getFirstPageIndex();
  }

  @Override
  public CaptionedPageReference getCurrentPageInfo() {

    return wrapped.getCurrentPageInfo();
  }

  @Override
  public int getLastPageIndex() {

    return wrapped.getLastPageIndex();
  }

  /**
   * From here to the end, every query returns null without delegating, except getLayoutType, which
   * returns UNDEFINED.
   */
  @Override
  public int[] getPageIndices() {

    return null;
  }

  @Override
  public Object getTag() {

    return null;
  }

  @Override
  public PageLayoutInfo getLayout() {

    return null;
  }

  @Override
  public Rendition.LayoutType getResource() {

    return null;
  }

  @Override
  public BookLayoutType getDocumentInfo() {

    return null;
  }

  @Override
  public Rendition.LayoutType getLayoutType() {

    return Rendition.LayoutType.UNDEFINED;
  }

  @Override
  public Path getHighlightPath(PointF pt) {

    return null;
  }

  @Override
  public TaggedValue getTargetAt(PointF pt) {

    return null;
  }

  @Override
  public TaggedValue getHitAt(PointF pt) {

    return null;
  }

  @Override
  public String getTextAt(PointF pt) {

    return null;
  }
}
