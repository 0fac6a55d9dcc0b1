/*
 * Represents one page of a fixed size that has no content. The first and last page are the same
 * index, and both the bounds and the single tile rectangle cover the whole page. Link, selection,
 * text and hit queries return null or empty values. Its renderer's draw fills the canvas and
 * returns a default RenderParams. renderTile scales a new bitmap so the page height fits it, then
 * reuses draw. The renderer's other callbacks do nothing.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.EmptyMarker;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.BitmapImage;
import com.talbeza.android.nfbookreader.TaggedValue;

import java.util.Collections;
import java.util.List;

final class SinglePage extends PageProvider {

  final private int index;

  /**
   * Always 0, since only the constructor sets it. It is used both as the draw color and as the
   * page count.
   */
  final int offset;

  final IntSize page;

  final private RectF bounds;

  /**
   * One tile covering the whole page.
   */
  final private Rect[] rects;

  @Override
  protected ReleasableRenderer createRenderer() {

    return new ReleasableRenderer() {

      @Override
      public RenderParams draw(Canvas c, boolean regionOnly, PageViewport viewport) {

        // Fills the canvas with the value of offset, then returns default RenderParams; nothing
        // else of the page is drawn.
        checkNotReleased();

        c.drawColor(offset);

        return new RenderParams();
      }

      @Override
      public Bitmap renderTile(int flags, IntSize target) {

        // The scale fits the page height to the bitmap height. A page 1000 high in a 500-high
        // bitmap gives 0.5, so draw can work in page coordinates.
        Bitmap bmp = createBitmapFor(target, page);
        Canvas c = new Canvas(bmp);
        float scale = (float) bmp.getHeight() / page.height;
        c.scale(scale, scale);

        // The viewport spans the whole bitmap at the same scale.
        BitmapImage renderTarget = new BitmapImage(bmp, bmp.getWidth(), bmp.getHeight(), 1.0f);
        PageViewport vp = new PageViewport(renderTarget, scale, new RectF(0, 0, bmp.getWidth(), bmp.getHeight()));
        draw(c, false, vp);

        return bmp;
      }

      @Override
      public void highlight(String query, int flags) {

      }

      @Override
      public void setPageListener(PageView.ScrollState ev) {

        // do nothing
      }

      @Override
      public void start() {

        // do nothing
      }

      @Override
      public void stop() {

        // do nothing
      }

      @Override
      public void onGesture(TouchEvent event) {

        // do nothing
      }

      @Override
      public void setListener(PageListener cb) {

        // do nothing
      }

      @Override
      public void onTap(TapEvent ev) {

        // do nothing
      }

      @Override
      public boolean onPress(PointF pt) {

        // do nothing
        return false;
      }

      @Override
      public void onSelect(MotionEventListener ev) {

        // do nothing
      }
    };
  }

  /**
   * Throws NullPointerException for a null size. The bounds and tile rectangle are derived once
   * here, and the same objects are returned on later calls.
   */
  public SinglePage(int page, IntSize size) {

    if (size == null) {
      throw new NullPointerException();
    }

    this.index = page;
    this.offset = 0;
    this.page = size;
    this.bounds = size.toRectF();
    this.rects = new Rect[]{size.toRect()};
  }

  /**
   * First and last page are both the index given to the constructor.
   */
  @Override
  public int getFirstPage() {

    return index;
  }

  @Override
  public int getLastPage() {

    return index;
  }

  @Override
  public IntSize getPageSize() {

    return page;
  }

  @Override
  public RectF getBounds() {

    return bounds;
  }

  @Override
  public Rect[] getTileBounds() {

    return rects;
  }

  @Override
  public void invalidate() {

  }

  @Override
  public int countPages(boolean left) {

    // Always 0, whatever left is.
    return offset;
  }

  @Override
  public String getPageName(int pageNum) {

    return "";
  }

  @Override
  public List<CaptionedPageReference> getLinks() {

    return Collections.emptyList();
  }

  @Override
  public CaptionedPageReference findLinkAt(PointF pt) {

    return null;
  }

  @Override
  public EmptyMarker findSelectionAt(PointF pt) {

    return null;
  }

  @Override
  public Path getSelectionPath(PointF pt) {

    return null;
  }

  @Override
  public TaggedValue findImageAt(PointF pt) {

    return null;
  }

  @Override
  public TaggedValue hitTest(PointF epdfPoint) {

    return null;
  }

  /**
   * Unlike the other queries, which return null or empty values, this one throws
   * UnsupportedOperationException.
   */
  @Override
  public int[] getCharIndexesAt(PointF pt) {

    throw new UnsupportedOperationException();
  }

  /**
   * Returns -1 on every call.
   */
  @Override
  public int getPageDirection() {

    return -1;
  }

  @Override
  public String getTextAt(PointF pt) {

    return null;
  }

  @Override
  public Object getContent() {

    return null;
  }

  @Override
  public PageLayoutInfo getPageMetrics() {

    return null;
  }
}
