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
import com.talbeza.android.nfbookreader.TaggedValue;
import com.talbeza.android.nfbookreader.util.Releasable;
import com.talbeza.android.nfbookreader.util.ReleasableBase;

import java.util.List;

/**
 * A PageProvider instance captures printable content with their metrics.
 * At most one renderer can be acquired at a time via
 * {@link PageProvider#acquireRenderer()}.
 */
public abstract class PageProvider {

    /**
     * A callback with a single action.
     */
    public interface RenderCallback {
        void run();
    }

    /**
     * The rendering module of a page.
     */
    public interface PageRenderer extends Releasable {
        /**
         * Renders the content.
         * @param canvas to be rendered
         * @param antialias a boolean indicating the use of anti-aliasing
         * @param parentMetrics metrics of the viewport
         * @return rendering parameters
         */
        RenderParams draw(Canvas canvas, boolean antialias, PageViewport parentMetrics);

        /**
         * Renders the content to a bitmap.
         * @param maxDimension the length of the larger side of the screen
         * @param viewport size to render
         * @return a bitmap
         */
        Bitmap renderTile(int maxDimension, IntSize viewport);

        void setPageListener(PageView.ScrollState listener);

        void setListener(PageListener listener);

        void onSelect(MotionEventListener session);

        boolean onPress(PointF viewport);

        void onGesture(TouchEvent event);

        void onTap(TapEvent event);

        void highlight(String text, int highlightColor);

        void stop();

        void start();
    }

    public final PageRenderer acquireRenderer() {
        // A second acquire before the renderer's release() throws; release() clears the flag.
        if (rendererAcquired) throw new IllegalStateException();
        PageRenderer instance = createRenderer();
        // A null renderer leaves the flag false, so a later acquire can try again.
        return (rendererAcquired = (instance != null)) ? instance : null;
    }

    /**
     * Must return a ReleasableRenderer so that release() resets rendererAcquired.
     */
    protected abstract ReleasableRenderer createRenderer();

    // whether a renderer is currently acquired
    boolean rendererAcquired = false;

    /**
     * Subclasses overriding release() must call super, or the provider stays acquired.
     */
    protected abstract class ReleasableRenderer extends ReleasableBase implements PageRenderer {
        @Override
        public void release() {
            // super.release() throws on a second release before the flag is touched.
            super.release();
            PageProvider.this.rendererAcquired = false;
        }
    }

    /* 基本的な情報全般 */

    /**
     * Obtains the first page number.
     */
    public abstract int getFirstPage();

    /**
     * Obtains the last page number.
     */
    public abstract int getLastPage();

    /**
     * 指定されたページが最初と最後のページの範囲内にあるかを返します。
     */
    public final boolean containsPage(int page) {
        // Inclusive at both ends.
        return getFirstPage() <= page && page <= getLastPage();
    }

    /**
     * 指定されたインデックスに対応する文字列を取得します。
     */
    public abstract String getPageName(int pageIdx);

    public abstract Object getContent();

    /**
     * Obtains the first page index of the left or the right page in this provider
     * @param left true for the left page, false for the right page
     */
    public abstract int countPages(boolean left);

    public abstract int getPageDirection();

    /**
     * Obtains the size of pages.
     */
    public abstract IntSize getPageSize();

    public abstract void invalidate();

    /**
     * ページの描画範囲を取得する。
     * @return 描画範囲
     */
    public abstract RectF getBounds();

    /**
     * タイルの位置を取得します。
     * @return タイル配列
     */
    public abstract Rect[] getTileBounds();

    public abstract PageLayoutInfo getPageMetrics();

    public int currentIndex;

    public int pageCount;

    /**
     * viewport の高さに合わせて imageSize の縦横比を保った Bitmap を生成します。
     * @param viewport 画面サイズ
     * @param imageSize 画像サイズ
     * @return 生成した Bitmap
     */
    public static Bitmap createBitmapFor(IntSize viewport, IntSize imageSize) {
        // Scales from the height. For example, viewport height 1000 and an 800x1200 image give
        // ratio 0.833 and width ceil(666.7) = 667.
        float ratio = (float) viewport.height / imageSize.height;
        int width = (int) Math.ceil(ratio * imageSize.width);
        // RGB_565 has no alpha channel and uses two bytes per pixel.
        return Bitmap.createBitmap(width, viewport.height, Bitmap.Config.RGB_565);
    }

    /* リンクや画像等のインタラクティブに反応する要素 */

    /**
     * Obtains the link at the point.
     * @param point さしてある部分
     * @return the link, or null
     */
    public abstract CaptionedPageReference findLinkAt(PointF point);

    /**
     * Obtains some text at the point.
     * @param point さしてある部分
     */
    public abstract String getTextAt(PointF point);

    /**
     * @param coords さしてある部分
     */
    public abstract EmptyMarker findSelectionAt(PointF coords);

    public abstract Path getSelectionPath(PointF closeTo);

    /**
     * @param point さしてある部分
     */
    public abstract TaggedValue findImageAt(PointF point);

    /**
     * @param point タップされた位置
     */
    public abstract int[] getCharIndexesAt(PointF point);

    public abstract List<CaptionedPageReference> getLinks();

    /**
    * @param point さしてある部分
    * @return タップした部分に含まれるオブジェクト
    */
    public abstract TaggedValue hitTest(PointF point);
}
