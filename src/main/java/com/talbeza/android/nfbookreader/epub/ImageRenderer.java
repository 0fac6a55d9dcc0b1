/*
 * Shows a single image page by loading its bytes once when the renderer is constructed and
 * decoding them again on each draw call. Loading is retried, and failed URLs are recorded for
 * getFailedUrls. draw can decode a reduced RGB_565 bitmap in POOR quality and falls back from GOOD
 * to POOR when decoding fails or memory runs out. When the spec payload carries link data,
 * getTextAt and getSelectionPath hit-test link rectangles against a point. Most other Renderer
 * operations do nothing or return null or an already completed null future.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.Message;

import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageEventListener;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.RecordInfo;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.Quality;
import com.talbeza.android.nfbookreader.render.RenderParams;
import com.talbeza.android.nfbookreader.render.StringConsumer;
import com.talbeza.android.nfbookreader.render.TapEvent;
import com.talbeza.android.nfbookreader.render.TouchEvent;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;
import com.talbeza.guava.util.concurrent.SettableFuture;
import com.talbeza.util.epub.EpubPageInfo;
import com.talbeza.util.epub.Rect2;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public final class ImageRenderer extends Renderer {
    /**
     * In POOR quality, an image larger than this height or width is decoded with subsampling.
     */
    private final static int POOR_MAX_HEIGHT = 320;
    private final static int POOR_MAX_WIDTH = 200;
    /**
     * The number of attempts for each retry loop, used both for reading the bytes and for decoding
     * them.
     */
    private final static int ATTEM_CNT = 3;
    
    private Context context;
    /**
     * Created only when a load fails, so getFailedUrls returns the shared empty set until then.
     */
    private Set<String> failedSources = null;
    /** 描画クォリティ */
    private Quality quality = Quality.GOOD;
    /** 画像URL用データ */
    private byte[] bitmapData;
    /** リンク用データ */
    private EpubPageInfo.FileLinkInfo linkData;
    
    /**
     * Link data is kept only when the payload is a FileLinkInfo, and the hit-testing methods treat
     * a null value as no links.
     */
    protected ImageRenderer(RenderSpec spec, Context context) {
        super(spec);
        this.context = context;
        this.bitmapData = null;
        if (spec.payload instanceof EpubPageInfo.FileLinkInfo) {
            this.linkData = (EpubPageInfo.FileLinkInfo)spec.payload;
        } else {
            this.linkData = null;
        }
        final int viewWidth = spec.width;
        final int viewHeight = spec.height;
        // The bytes are read synchronously here, before start is called with NONE direction and a
        // rect of spec width by height, so bitmapData is already set or known to be missing when
        // drawing begins.
        firePendingCallbacks();
        start(new Renderer.RenderInfo(true, ReadingDirection.NONE, -1,
                                      new Rect(0, 0, viewWidth, viewHeight), null));
    }
    
    /**
     * Makes up to ATTEM_CNT reads of url plus cookie and keeps the first non-empty result. A null
     * or zero-length read also counts as a failed attempt, and only when every attempt fails is
     * the URL added to failedSources.
     */
    private void firePendingCallbacks() {
        final String url = spec.url + spec.cookie;
        for (int i = 0; i < ATTEM_CNT; i++) {
            try {
                // 同期的に読み込む
                byte[] readData = readBytes(url);
                if(readData != null && readData.length != 0) {
                    bitmapData = readData;
                    return;
                }
            } catch (OutOfMemoryError e) {
                // Running the collector before the next attempt gives a read that ran out of
                // memory a chance to succeed.
                System.gc();
            }
        }
        // The set is created lazily, so repeated failures of the same URL collapse into one entry.
        if (this.failedSources == null) {
            this.failedSources = new HashSet<String>();
        }
        this.failedSources.add(url);
    }
    
    @Override
    public ReadingDirection getMode() {
        return null;
    }
    @Override
    public void setBaseUrl(final String url) {}
    @Override
    public void postMessage(String data, Message port) {}
    @Override
    public ListenableFuture<WebView.BookmarkData> getBookmark(Rect area) {
        return null;
    }
    @Override
    public ListenableFuture<Point> getPointForOffset(int offset, int prevPointArea) {
        return Futures.immediateFuture((Point)null);
    }
    @Override
    public ListenableFuture<Rect> getAnchorRect(String name) {
        return Futures.immediateFuture((Rect)null);
    }
    @Override
    public ListenableFuture<String> getLinkUrlAt(PointF point) {
        return Futures.immediateFuture((String)null);
    }
    @Override
    public ListenableFuture<String> getAnnotationAt(PointF point) {
        return Futures.immediateFuture((String)null);
    }
    /**
     * Scans the page link infos in order, skipping null entries, and returns the href of the first
     * link containing the point. When linkData is null or nothing matches, it returns a completed
     * future holding null.
     */
    @Override
    public ListenableFuture<String> getTextAt(PointF point) {
        ListenableFuture<String> hrefValue;
        if (linkData != null) {
            hrefValue = null;
            for (EpubPageInfo.PageLinkInfo pageLink : linkData.pageLinks.pageLinkInfos) {
                if (pageLink == null) continue;
                // A null return from getTextAtSub means no hit and continues the scan, while a
                // non-null return is already a completed future.
                hrefValue = getTextAtSub(pageLink, point);
                if (hrefValue != null) {
                    break;
                }
            }
            if (hrefValue == null) {
                hrefValue = Futures.immediateFuture((String)null);
            }
        } else {
            hrefValue = Futures.immediateFuture((String)null);
        }
        return hrefValue;
    }
    /**
     * The point coordinates are truncated to int before the containment test, and the first
     * matching link wins.
     */
    private ListenableFuture<String> getTextAtSub(EpubPageInfo.PageLinkInfo pageLink, PointF point) {
        String hrefValue = null;
        for (EpubPageInfo.Link link : pageLink.links) {
            if(link.contains((int)point.x, (int)point.y)) {
                hrefValue = link.href;
                break;
            }
        }
        // テキストデータ取得
        if (hrefValue != null) {
            SettableFuture<String> settable;
            settable = SettableFuture.create();
            settable.set(hrefValue);
            return settable;
        } else {
            return null;
        }
    }
    /**
     * Finds the rectangle of the first link containing the point and returns the boundary path of
     * a Region built from that rectangle. With no link data, or when no rectangle results, it
     * returns a completed null future.
     */
    @Override
    public ListenableFuture<Path> getSelectionPath(PointF point) {
        if (linkData == null) {
            return Futures.immediateFuture((Path)null);
        }
        ListenableFuture<Path> path = null;
        Rect2 selectedRect2 = null;
        for (EpubPageInfo.PageLinkInfo pageLink : linkData.pageLinks.pageLinkInfos) {
            if (pageLink == null) continue;
            for (EpubPageInfo.Link link : pageLink.links) {
                if (link.contains((int)point.x, (int)point.y)) {
                    selectedRect2 = link.rect;
                    break;
                }
            }
            // selectedRect2 is not reset between page link infos, and the scan stops at the first
            // one for which toRect yields a rect.
            Rect rect = EpubPages.toRect(selectedRect2);
            if (rect != null) {
                SettableFuture<Path> settable;
                settable = SettableFuture.create();
                path = settable;
                final Region region = new Region();
                region.union(rect);
                settable.set(region.getBoundaryPath());
                break;
            }
        }
        if (path == null) {
            path = Futures.immediateFuture((Path)null);
        }
        return path;
    }
    @Override
    public String getPageText(Rect clip) {
        return null;
    }
    @Override
    public boolean isInteractive(Rect area, PointF point) {
        return false;
    }
    /**
     * Decodes bitmapData and draws it scaled at the canvas origin, then returns the quality that
     * was actually used. A null quality means POOR. When buffer data is missing, the method
     * returns null without drawing.
     */
    @Override
    public RenderParams draw(Canvas canvas, float scale, Renderer.TextHit highlightedRange,
                             Quality quality) {
        final String url = spec.url + spec.cookie;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (quality == null) {
            quality = Quality.POOR;
        }

        final boolean decodeNG =
                this.bitmapData == null ||
                this.bitmapData.length == 0;

        if (decodeNG) {
            DebugLog.logError("buffer null error:" + url);
            return null;
        }
        
        // this.quality may still be raised to GOOD below, and it is this field, not the parameter,
        // that goes into the returned RenderParams.
        this.quality = quality;

        try {
            float bitmapHeight;
            float bitmapWidth;
            Bitmap bitmap;
            IntSize sizeStruct1 = null;
            final long startTime = System.currentTimeMillis();

            if (this.quality == Quality.POOR) {
                // With inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight,
                // and the full size is kept in sizeStruct1 so that the destination rect can use
                // the original dimensions.
                options.inJustDecodeBounds = true;//デコードせずにサイズを取得
                BitmapFactory.decodeByteArray(this.bitmapData, 0, this.bitmapData.length, options);
                bitmapHeight = options.outHeight;
                bitmapWidth = options.outWidth;
                sizeStruct1 = new IntSize(options.outWidth, options.outHeight);
                // For example, a 400 wide by 800 high image exceeds the 320 height limit and is
                // not wider than it is tall, so inSampleSize is round(400 / 200) = 2 and the image
                // decodes at 200 by 400.
                if (bitmapHeight > POOR_MAX_HEIGHT || bitmapWidth > POOR_MAX_WIDTH) {
                    if (bitmapWidth > bitmapHeight) {
                        options.inSampleSize = Math.round(bitmapHeight / POOR_MAX_HEIGHT);
                    } else {
                        options.inSampleSize = Math.round(bitmapWidth / POOR_MAX_WIDTH);
                    }
                } else {
                    // An image within both limits gains nothing from subsampling, so it is
                    // reported as GOOD, although it is still decoded with RGB_565 below.
                    this.quality = Quality.GOOD;
                }
                options.inJustDecodeBounds = false;
                // inJustDecodeBounds must be cleared again, or the decode below would return no
                // bitmap.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                long start = System.currentTimeMillis();
                bitmap = decodeBitmap(this.bitmapData, options);
                long end = System.currentTimeMillis();
                new StringBuilder("decodeByteArray() measure: ").append(end - start);DebugLog.debugDetail();
            } else {
                long start = System.currentTimeMillis();
                bitmap = decodeBitmap(this.bitmapData, null);
                long end = System.currentTimeMillis();
                new StringBuilder("decodeByteArray() measure: ").append(end - start);DebugLog.debugDetail();
            }

            Paint sPaint = new Paint();
            sPaint.setFilterBitmap(true);
            if (bitmap == null) {
                DebugLog.logError("jpeg decode error:" + url);
                // The check uses the parameter, so a GOOD attempt retries once as POOR, and a POOR
                // attempt falls through and still returns RenderParams.
                if (quality == Quality.GOOD) {
                    return draw(canvas, scale, highlightedRange, Quality.POOR);
                }
            } else {
                Rect sRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dRect;
                // In POOR mode the destination uses the original size, so a subsampled 200 by 400
                // bitmap drawn at scale 1.5 is stretched back to 600 by 1200.
                if (this.quality == Quality.POOR) {
                    dRect = new Rect(0,
                                     0,
                                     (int)(sizeStruct1.width  * scale),
                                        (int)(sizeStruct1.height * scale));
                } else {
                    dRect = new Rect(0,
                                    0,
                                    (int)(bitmap.getWidth()  * scale),
                                 (int)(bitmap.getHeight() * scale));
                }
                long start = System.currentTimeMillis();
                canvas.drawBitmap(bitmap, sRect, dRect, sPaint);
                long end = System.currentTimeMillis();
                new StringBuilder("canvas.drawBitmap() measure: ").append(end - start);DebugLog.debugDetail();
            }
            final long endTime = System.currentTimeMillis();
            new StringBuilder("doRenderer() measure: ").append(endTime - startTime);DebugLog.debugDetail();
        } catch(OutOfMemoryError e) {
            // After an out-of-memory error, GOOD drawing is retried as POOR, and a POOR failure
            // returns RenderParams without anything drawn.
            System.gc();
            if (quality == Quality.GOOD) {
                return draw(canvas, scale, highlightedRange, Quality.POOR);
            }
        }
        return new RenderParams(this.quality);
    }
    
    @Override
    public void clearSelection() {}
    @Override
    public String getTitle() {
        return null;
    }
    /**
     * Callers get a read-only view of the failed URLs, or the shared empty set when nothing has
     * failed.
     */
    @Override
    public Set<String> getFailedUrls() {
        return failedSources != null ? Collections.unmodifiableSet(failedSources) :
               Collections.<String>emptySet();
    }
    @Override
    public void setPageIndex(int index) {}
    @Override
    public void setDrawRequest(TouchEvent arg0) {}
    @Override
    public void setJsonData(JSONArray jsonData) {}
    @Override
    public void setScriptResult(String baseUrl, int callbackId, String scriptResult) {}
    @Override
    public void setViewAction(StringConsumer stringConsumer) {}
    @Override
    public void setEventListener(TapEvent tapEvent) {}
    @Override
    public void onResume() {}
    @Override
    public void setKeyListener(RecordInfo recordInfo) {}
    @Override
    public void release() {}
    @Override
    public void setViewerListener(MotionEventListener listener) {}
    @Override
    public void setRequestCallback(Request2.RequestCallback recallback) {}
    @Override
    public void setScrollListener(Request2 request) {}
    @Override
    public void setGestureListener(PageView.ScrollState event) {}
    @Override
    public void setEnabled(boolean status) {}
    @Override
    public void setTouchListener(PageEventListener pageEventListener) {}
    @Override
    public void setTextZoom(int zoom) {}
    @Override
    public Rect[] findTextRects(final String pattern, final String propertyName) {
        return new Rect[0];
    }
    
    /**
     * Decodes bitmap as much as possible.
     * @param buffer  data to be decoded.
     * @param opts  option of decode.
     * @return bitmap if decoded. otherwise null.
     */
    private static Bitmap decodeBitmap(byte[] buffer, BitmapFactory.Options opts) {
        Bitmap bitmap = null;
        // An OutOfMemoryError triggers garbage collection and another attempt. A null result,
        // which means the data cannot be decoded, is returned at once without retrying.
        for (int i = 0; i < ATTEM_CNT; ++i) {
            try {
                bitmap =
                    opts != null ? BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts) :
                    BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                return bitmap;
            } catch (OutOfMemoryError e) {
                System.gc();
            }
        }

        // メモリ不足が続いた場合はRGB_565で再試行する
        if (opts == null) {
            opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            for (int i = 0; i < ATTEM_CNT; ++i) {
                try {
                    bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
                    break;
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
            }
        }
        return bitmap;
    }
    
    /**
     * Reads the whole content URI in 1 KB chunks into memory, and an OutOfMemoryError reaches
     * firePendingCallbacks for its retry.
     */
    private byte[] readBytes(String url) throws OutOfMemoryError {
        byte[] data = null;
        final byte[] buffer = new byte[1024];
        int size;
        final long start_time = System.currentTimeMillis();
        new StringBuilder("readBitmap(").append(url).append(")");
        DebugLog.debugDetail();

        InputStream r = null;
        ByteArrayOutputStream c = null;
        try {
            c = new ByteArrayOutputStream();
            r = context.getContentResolver().openInputStream(Uri.parse(url));
            // A null stream returns null, and that return value is not changed by the finally
            // block that runs afterwards.
            if(r == null) {
                DebugLog.debugDetail();
                return null;
            }

            // The read loop ends only at end of stream (-1). An IOException in the middle leaves
            // the bytes read so far in the output stream.
            loop:
            while (true) {
                size = r.read(buffer);

                switch (size) {
                case -1:
                    break loop;

                default:
                    c.write(buffer, 0, size);
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            // 読み込めた分だけを返す
        } catch (IOException e) {
            // 読み込めた分だけを返す
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            // data comes from the buffer in every exit path except a null stream. A
            // FileNotFoundException therefore yields a zero-length array, which the caller treats
            // as a failed attempt.
            if (c != null) {
                data = c.toByteArray();
                try {
                    c.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        long end_time = System.currentTimeMillis();
        new StringBuilder("readBitmap() measure: ").append(end_time - start_time);
        DebugLog.debugDetail();
        return data;
    }
}
