/*
 * Draws a header line for a page: running text and the page number, placed in the clipped margin
 * rectangle of the canvas. The text is built into a small HTML page as a base64 data URI and
 * rendered as a web view by the render manager. RenderResultCallback then draws the result and
 * calls finishDraw. Every path through draw ends in finishDraw, which restores the canvas and
 * releases awaitDone.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;

import com.talbeza.android.nfbookreader.Consumer;
import com.talbeza.android.nfbookreader.render.ScreenPageSide;
import com.talbeza.guava.util.concurrent.Futures;

import java.util.concurrent.CountDownLatch;

final class PageDrawer {
    /**
     * Count of one, so each drawer serves exactly one draw call.
     */
    protected final CountDownLatch doneLatch = new CountDownLatch(1);
    public ReadingDirection mode;
    public ScreenPageSide position;
    public Canvas canvas;
    public RenderManager renderer;
    public PageState settings;
    private int lineHeight;
    private int savedCount;
    private Rect clipRect;
    public int color;
    public int pageNumber;

    public final void draw() {
        boolean clipped;
        savedCount = canvas.save();
        // A right page in a spread with no page number, a missing margin rectangle, or an empty
        // clip ends the draw at once without rendering.
        if (settings.spread && position == ScreenPageSide.RIGHT && pageNumber == Integer.MIN_VALUE) {
            clipped = false;
        } else if ((clipRect = settings.marginRect) == null || !canvas.clipRect(clipRect)) {
            clipped = false;
        } else {
            // now 0,0 at rect top-left
            canvas.translate(clipRect.left, clipRect.top);
            clipped = true;
        }

        if (!clipped) {
            finishDraw();
            return;
        }

        RenderSpec pageInfo = settings.pageInfo;
        // A negative margin means the font size is derived later from the clip height.
        lineHeight = pageInfo.margin;

        renderer.requestText(pageInfo, mode, new Consumer<String>() {
            @Override
            public final void accept(String textRight) {
                if (textRight == null) {
                    textRight = "";
                }
                String side;
                switch (position) {
                    // In a spread, the right side shows only the number; a single page appends it
                    // after two no-break spaces, so text "Ch 1" with page 12 becomes "Ch 1  12".
                    case RIGHT:
                        if (settings.spread) {
                            if (pageNumber == Integer.MIN_VALUE) {
                                assert false;
                                throw new AssertionError();
                            }
                            textRight = Integer.toString(pageNumber);
                        } else if (pageNumber != Integer.MIN_VALUE) {
                            textRight = textRight + "\u00A0\u00A0" + pageNumber;
                        }
                        side = "right";
                        break;
                    // Left and spread positions put the number first, giving "12  Ch 1" for the
                    // same values.
                    case LEFT:
                    case SPREAD:
                        if (pageNumber != Integer.MIN_VALUE) {
                            textRight = pageNumber + "\u00A0\u00A0" + textRight;
                        }
                        side = "left";
                        break;
                    default:
                        throw new AssertionError();
                }
                int lineHeight = PageDrawer.this.lineHeight;
                if (lineHeight < 0) {
                    // For example, a clip 40 pixels high gives a 20 pixel font.
                    lineHeight = clipRect.height() / 2;
                }
                // escape the text for the generated HTML header page
                String text = textRight.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
                // The alpha byte is dropped; for example, color 0xFF336699 prints as 336699. The
                // escaping above replaces & before <, so the inserted &lt; is not escaped again.
                String dataUri = "data:text/html;charset=UTF-8;base64," + Base64.encodeToString(String.format("<!DOCTYPE html><meta charset='UTF-8'><title></title>" +
                        "<style>*{margin:0 1px;border:none;padding:0;background:#%06X;font-size:%dpx;line-height:%dpx;text-align:%s}</style>" +
                        "<p id='-acs-header'>" + "%s", color & 0xFFFFFF, lineHeight, clipRect.height(), side, text).getBytes(), 2);

                RenderSpec info = new RenderSpec(RenderSpec.ContentType2.WEBVIEW,
                                                 dataUri, null,
                                                 clipRect.width(), clipRect.height(), false, 100,
                                                 EpubPages.FontType.SERIF, settings.pageInfo.title,
                                                 "sans-serif", settings.pageInfo.path, PageDrawer.this.lineHeight,
                                                 false);

                // The callback runs on the render executor, and it draws the result and finishes
                // the draw.
                Futures.addCallback(renderer.requestRendering(info, ReadingDirection.NONE), new RenderResultCallback(
                        PageDrawer.this), RenderManager.getRenderExecutor());
            }
        });
    }

    /**
     * Must run exactly once per draw, because the latch is counted down only once.
     */
    final void finishDraw() {
        canvas.restoreToCount(savedCount);
        doneLatch.countDown();
    }

    public final void awaitDone() throws InterruptedException {
        doneLatch.await();
    }
}
