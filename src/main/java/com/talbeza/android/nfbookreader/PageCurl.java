/*
 * Draws an interactive page-curl effect onto a SurfaceHolder, using a PageProvider for the
 * current, next and previous pages, for a spare bitmap, and to report the finished turn. A turn
 * begins with startTurn, which needs downPoint, width and height already set; it picks the corner,
 * the drag range and renders the curled sheet's face into backBuffer. onDrag then maps finger
 * movement to a corner position and calls drawCurl, which computes the fold and paints the current
 * page, the revealed page, shadows and the rotated flap. startAnimation hands off to
 * AnimationHandler, which moves touchPoint toward the flat or fully turned position in 20 ms
 * steps, redrawing each time, then releases backBuffer and calls onPageTurned; stop ends this at
 * any point.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.talbeza.android.nfbookreader.render.GraphicsUtils;
import com.talbeza.android.nfbookreader.render.PageInfo;
import com.talbeza.android.nfbookreader.render.PageTile;

import java.util.ArrayList;

/**
 * ページめくりアニメーション表示
 */
/* package */ final class PageCurl {
    /**
     * Page source and event sink; here getPageBitmap and recycleBitmap bracket backBuffer's
     * lifetime, and onPageTurned runs at most once per scheduled animation.
     */
    public interface PageProvider {
        PageInfo getNextPage();

        PageInfo getPrevPage();

        PageInfo getCurrentPage();

        /**
         * Spare bitmap that drawBackground paints the flap image into; when it is null, drawCurl
         * draws no flap image.
         */
        Bitmap getPageBitmap();

        void recycleBitmap(Bitmap bitmap);

        void onTouchUp(Step step);

        boolean hasPage(Step nextStep);

        void onPageAppear(Step step);

        /**
         * Receives LEFT when direction > 0 and RIGHT when direction < 0 after a completed turn,
         * and null when the sheet falls back, direction is 0 or stop interrupts.
         */
        void onPageTurned(Direction nextDirection);
    }

    /* package */ boolean moving;
    /* package */ Point downPoint;
    /* package */ Point prevPoint;
    /* package */ Point touchPoint;
    /* package */ boolean backward;
    /* package */ int dragLimit;
    /* package */ int direction;
    /* package */ boolean dragged;
    /* package */ int height;
    /* package */ int width;
    /* package */ boolean reversed;
    /* package */ volatile boolean animating;
    /* package */ final float slowSpeed;
    /* package */ final float fastSpeed;
    /* package */ boolean turnComplete;
    /* package */ final PageProvider callback;
    /* package */ final AnimationHandler animationHandler;

    /* package */ final static int MSG_RUN_ANIMATION_STEP = 0;

    private final SurfaceHolder surfaceHolder;

    /**
     * Flap image rendered at `scale`; held from drawBackground until recycleBackBuffer hands it
     * back to the provider.
     */
    private Bitmap backBuffer;
    /**
     * True when turning back toward a corner on the opposite side; drawCurl then reflects x about
     * dragLimit so the fold is always computed as if pulled from the same corner.
     */
    private boolean mirror;
    /**
     * Corner side passed to each FlippedPath: direction < 0, flipped when mirror is set.
     */
    private boolean leftSide;
    /**
     * Set when the press began in the lower half of the page; startPoint's y is then measured from
     * the bottom edge.
     */
    private boolean fromBottom;
    private float scale; //backBufferの描画スケール
    /**
     * Last corner x in drawCurl's possibly mirrored coordinates; startAnimation compares it with
     * dragLimit.
     */
    private int curlX;
    /* package */ Point startPoint;

    /**
     * Speeds are pixels per 20 ms step scaled by screen density; at density 2 they are 60 and 220
     * px.
     */
    public PageCurl(PageProvider provider, SurfaceHolder surfaceHolder, float density) {
        animationHandler = new AnimationHandler();
        turnComplete = false;
        downPoint = null;
        prevPoint = null;
        dragged = false;
        moving = false;
        backBuffer = null;
        scale = 1.0f;
        callback = provider;
        this.surfaceHolder = surfaceHolder;
        slowSpeed = 30 * density;
        fastSpeed = 110 * density;
    }

    /**
     * ページ遷移を終了する
     */
    public void stop() {
        // finishTurn must run before endAnimation and resetDrag: it reports onPageTurned(null)
        // only while a step chain is scheduled, and removes any queued step.
        animationHandler.finishTurn(null);
        endAnimation();
        resetDrag();
    }

    /**
     * ページめくりのアニメーションを終了する
     */
    /* package */ void endAnimation() {
        // Clearing animating first makes any step message still queued do nothing before the
        // buffer is returned.
        animating = false;
        recycleBackBuffer();
    }

    /* package */ void resetDrag() {
        // Clears the press and drag state so the next touch starts a new turn.
        moving = false;
        downPoint = null;
        prevPoint = null;
        dragged = false;
    }

    /* package */ void recycleBackBuffer() {
        // The null check and reset mean repeated calls hand the bitmap back only once.
        if (backBuffer != null) {
            callback.recycleBitmap(backBuffer);
            backBuffer = null;
        }
    }

    /* package */ class AnimationHandler extends Handler {
        /**
         * True from startAnimation's first send until finishTurn; prevents a second chain of step
         * messages and a second onPageTurned call.
         */
        boolean scheduled = false;

        /**
         * Ends a scheduled animation: drops pending steps and reports the result; does nothing
         * when no animation was scheduled.
         */
        public void finishTurn(Direction nextDirection) {
            if(scheduled) {
                scheduled = false;
                removeMessages(MSG_RUN_ANIMATION_STEP);
                callback.onPageTurned(nextDirection);
            }
        }

        /**
         * Each step moves touchPoint one increment toward its target and redraws, re-posting
         * itself every 20 ms until the target is reached, then reports through finishTurn.
         */
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_RUN_ANIMATION_STEP:
                DebugLog.logError(getClass().getSimpleName() + ":handleMessage(MSG_RUN_ANIMATION_STEP)");
                if (animating) {
                    Direction nextDirection = null;
                    if (touchPoint != null) {
                        //目標座標への移動量を算出する。
                        int targetX = 0; // ページ繰り終了後、めくれたページが戻る場合は 0
                        // The target is (0, 0), the flat corner, when the sheet falls back, and
                        // (2·dragLimit, 0) when the turn completes.
                        if (turnComplete) {
                            // ページ繰り終了後、めくれたページが完全に離れる場合
                            targetX = 2 * dragLimit;
                        }

                        // 速度の調整
                        float dx = targetX - touchPoint.x;
                        // Heading from touchPoint to the target; the compound += on int fields
                        // below truncates each move.
                        float dy = 0 - touchPoint.y;// y方向の目標地は不動
                        float newAreaAngle = (float) Math.atan2(dy, dx);
                        float d = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy,  2));
                        // Completed turns move at fastSpeed and returning sheets at slowSpeed,
                        // 1.3× faster when going backward. drawCurl clamps x to at least
                        // 0.05·dragLimit and y to at least 0.01·height, so (0, 0) is never
                        // reached; the stop test uses 1.2× that corner's distance. With dragLimit
                        // 540 and height 1000 this is sqrt(27² + 10²)·1.2 ≈ 34.5 px.
                        float step = turnComplete ? fastSpeed : slowSpeed;
                        if (backward) {
                            step *= 1.3;
                        }

                        //終点についたかどうかをチェック
                        if (d > Math.sqrt(Math.pow(dragLimit*0.05,2) + Math.pow(height * 0.01,2)) * 1.2) {
                            //終点に達していないので、目標座標を移動させる
                            touchPoint.x += step * Math.cos(newAreaAngle);
                            touchPoint.y += step * Math.sin(newAreaAngle);
                            drawCurl(touchPoint);
                        } else {
                            //終点に達したのでアニメーション終了
                            endAnimation();

                            // The last partial move snaps touchPoint onto the target without
                            // another redraw.
                            touchPoint.x += dx;
                            touchPoint.y += dy;
                            if (turnComplete) {
                                if (direction > 0) {
                                    nextDirection = Direction.LEFT;
                                } else if (direction < 0) {
                                    nextDirection = Direction.RIGHT;
                                }
                            }
                        }
                    }

                    // While animating the next step is posted; after endAnimation the turn is
                    // reported, with null unless a completed turn had a nonzero direction.
                    if (animating) {
                        assert nextDirection == null;
                        sendEmptyMessageDelayed(MSG_RUN_ANIMATION_STEP, 20);
                    } else {
                        finishTurn(nextDirection);
                    }
                }
            }
        }
    }

    /**
     * ページめくりに用いるBitmap等の準備を行う
     *
     * @param reverse 前ページへ戻る場合は true、次ページへ進む場合は false
     */
    /* package */ void startTurn(boolean reverse, int direction, boolean reversed) {
        // Requires downPoint to be set. Going backward uses the full width as drag range, forward
        // only half.
        animating = true;
        backward = reverse;
        if (reverse && (direction < 0 && !reversed || direction > 0 && reversed))
            mirror = true;
        else
            mirror = false;
        dragLimit = reverse ? width : width / 2;
        this.leftSide = direction < 0;
        this.direction = direction;
        if (mirror)
            this.leftSide = !leftSide;
        // fromBottom compares with the page's midline, e.g. height 1000 and a press at y 800 gives
        // true.
        this.fromBottom = (downPoint.y > height / 2) ? true : false;

        startPoint = new Point(downPoint);
        if (fromBottom)
            startPoint.y = height - startPoint.y;

        // Only the press's vertical distance from the nearer edge survives: x is fixed at 10% of
        // the width and y becomes 30% of that distance from the midline. For height 1000 and a
        // press at y 800: mirrored y 200, then (500 − 200)·0.3 = 90.
        startPoint.x = (int) (width * 0.1);
        startPoint.y = (int)((height / 2 - startPoint.y) * 0.3);

        // Renders the flap image now so each drawCurl call only blits it.
        drawBackground(reversed);
    }

    /**
     * ページめくりアニメーションに用いるBitmap等を準備する。
     */
    /* package */ void drawBackground(boolean reversed) {
        // BACK BUFFERの描画
        backBuffer = callback.getPageBitmap();
        // With no spare bitmap the turn proceeds without a flap image.
        if (backBuffer != null) {
            //ビットマップを効果的に描画するための Paint を構築する。
            Paint paint = new Paint();
            paint.setFilterBitmap(true); //画像を拡大した時の滑らかさを補正する フラグ

            PageInfo backgroundPage; // 背景として張るページ
            // The next page is used when reversed equals direction > 0; otherwise a backward turn
            // uses the page being turned and a forward one the previous page.
            if (reversed == direction > 0) {
                // 進む方向の場合
                backgroundPage = callback.getNextPage(); // 次ページ
            } else if (backward) {
                // 戻る方向の場合
                backgroundPage = callback.getCurrentPage(); // めくろうとしているページ
            } else {
                backgroundPage = callback.getPrevPage(); // 一枚前のページ
            }

            if ((backgroundPage != null)) {
                PageTile bgTile = backgroundPage.page;
                if (!backBuffer.isRecycled() && !bgTile.recycled) {
                    Canvas backCanvas = new Canvas(backBuffer);
                    // Never upscales: a 540×960 buffer for a 1080×1920 page gives 0.5, a larger
                    // buffer gives 1.0.
                    scale = Math.min(1.0f, Math.min(backBuffer.getWidth() / (float) width, backBuffer.getHeight() / (float) height));
                    backCanvas.scale(scale, scale);
                    if (backward) {
                        boolean isTile = direction <= 0;
                        backCanvas.drawColor(Color.WHITE);
                        paint.setAlpha(25); //どの程度背景を薄く見せるかで変化させる。
                        paint.setAntiAlias(true);
                        // Going backward the page is drawn faint (alpha 25) over white and
                        // flipped: x maps to dragLimit − x, and dragLimit equals width here, so
                        // the page reads mirrored across its full width.
                        backCanvas.scale(-1, 1);
                        backCanvas.translate(-dragLimit, 0);
                    } else if (direction > 0) {
                        // Shifts a wider parent left by the excess so its right-hand part lands at
                        // x = 0, e.g. 2160 and 1080 give −1080.
                        backCanvas.translate(width - bgTile.parent.width, 0);
                    }
                    bgTile.draw(backCanvas, 0, 0, paint);
                }
            }
        }
    }

    /**
     * 与えられた座標位置でのページめくりアニメーションを描画する。
     *
     * @param movedPoint ページをめくっている指の位置
     */
    /* package */ void drawCurl(Point movedPoint) {
        // Make sure pointX is not negative
        if(movedPoint.x <= dragLimit * 0.05)
            movedPoint.x = (int) (dragLimit * 0.05);
        // These clamps rewrite the caller's Point. They keep x within [0.05·dragLimit,
        // 2·dragLimit] and y within [0.01·height, height], so y and the sine below stay positive.
        if(movedPoint.x >= dragLimit * 2)
            movedPoint.x = dragLimit * 2;
        if(movedPoint.y <= this.height * 0.01)
            movedPoint.y = (int) (this.height * 0.01);
        if(movedPoint.y > this.height)
            movedPoint.y = this.height;
        if(mirror)
            movedPoint.x = 2 * dragLimit - movedPoint.x;

        double curlLineSlopeAnge = Math.atan2(movedPoint.y, movedPoint.x);
        double dragDistance = Math.sqrt(Math.pow(movedPoint.x,2) + Math.pow(movedPoint.y,2)); //めくられるの範囲を、右上辺を底辺とした時の高さを正距離として表す。
        curlLineSlopeAnge = curlLineSlopeAnge > Math.PI / 2 ? Math.PI / 2 : curlLineSlopeAnge;
        // The fold is the perpendicular bisector of the segment from the corner (0, 0) to the
        // moved point, so it crosses the top edge at d²/(2x) and the side at d²/(2y). For (300,
        // 400): d = 500, distance ≈ 416.7, side point 312.5.
        double curlLineDistance = dragDistance / 2 / Math.cos(curlLineSlopeAnge); // 紙の角からめくれの境界線までの距離
        double curlSidePointY = dragDistance / 2 / Math.sin(curlLineSlopeAnge); // めくれの境界線の右縦辺交点
        // Height at which that fold crosses x = dragLimit, S·(1 − dragLimit/L); negative while L ≤
        // dragLimit.
        double curlPaperTopHeight = curlSidePointY - dragLimit * (curlSidePointY / curlLineDistance); // めくれ部分の台紙の幅

        // Example with dragLimit 540 and point (900, 500): L ≈ 589, S = 1060, top height ≈ 88, so
        // y becomes 412. The corner is then projected to about (895, 406), roughly 540 px from
        // (dragLimit, 0).
        if(curlLineDistance > dragLimit) {
            // dragされていい領域の右上から紙を折り曲げることはできない。
            // 右辺と右上角からの線がぶつかる交点から折れ曲がるとする。
            // めくれ部分が右辺と交わる交点の高さを計算する
            movedPoint.y -= curlPaperTopHeight;
            curlLineSlopeAnge = Math.atan2(movedPoint.y, movedPoint.x);
            curlLineSlopeAnge = curlLineSlopeAnge > Math.PI / 2 ? Math.PI / 2 : curlLineSlopeAnge;
            dragDistance = Math.sqrt(Math.pow(movedPoint.x,2) + Math.pow(movedPoint.y,2)); //めくられるの範囲を、右上辺を底辺とした時の高さを正距離として表す。
            curlSidePointY = dragDistance / 2 / Math.sin(curlLineSlopeAnge); // めくれの境界線の右縦辺交点
            curlLineDistance = dragLimit;

            //丸まった領域を原点に戻す。
            double cornerAngle = Math.atan2(movedPoint.y, dragLimit - movedPoint.x);
            // Puts the corner on the circle of radius dragLimit around (dragLimit, 0), where a
            // sheet folded through that point can reach.
            movedPoint.x = (int) ((1.0 - Math.cos(cornerAngle)) * dragLimit);
            movedPoint.y = (int) (Math.sin(cornerAngle) * dragLimit);
        }
        if (curlLineDistance < 0)
            curlLineDistance = 0;
        if (curlLineDistance > dragLimit)
            curlLineDistance = dragLimit;
        //ページめくり座標を登録して、静的画像を再描画する。
        curlX = movedPoint.x;
        // touchPoint is kept in unmirrored coordinates so the animation continues from the
        // on-screen value, while curlX stays mirrored for startAnimation.
        touchPoint = new Point(movedPoint);

        if (mirror)
            touchPoint.x = 2 * dragLimit - touchPoint.x;

        //ページめくり範囲を表すpathを算出する。
        FlippedPath curlArea = new FlippedPath(leftSide, fromBottom, width, height);
        FlippedPath backArea = new FlippedPath(leftSide, fromBottom, width, height);
        FlippedPath shadowArea = new FlippedPath(leftSide, fromBottom, width, height);

        //ページめくりで描画する画像領域の頂点を算出する。 1点目
        curlArea.moveTo(movedPoint.x, movedPoint.y);
        curlArea.lineTo((float) curlLineDistance, 0);

        //背景が画面の左から表示されるか右から表示されるか
        if (mirror) {
            // Without mirror the revealed region is the corner triangle cut off by the fold; with
            // mirror it is the other side of the fold, closed along x = dragLimit and the bottom
            // edge.
            backArea.moveTo(dragLimit, 0);
            backArea.lineTo((float) curlLineDistance, 0);
        } else {
            backArea.moveTo(0, 0);
            backArea.lineTo((float) curlLineDistance, 0);
        }

        shadowArea.moveTo(movedPoint.x + 10, movedPoint.y);
        shadowArea.lineTo((float) curlLineDistance + 10, -10);
        shadowArea.lineTo((float) curlLineDistance - 10, -10);
        // 2点目右辺 or 下辺を
        if (curlSidePointY < height) {
            // The fold meets the side edge above the bottom, so the flap is a triangle: corner,
            // top-edge point, side point.
            curlArea.lineTo(0, (float) curlSidePointY);
            backArea.lineTo(0, (float) curlSidePointY);
            if (mirror) {
                backArea.lineTo(0, height);
                backArea.lineTo(dragLimit, height);
            }

            shadowArea.lineTo(-10 , (float) (10 + curlSidePointY));
            shadowArea.lineTo(10, (float) (10 + curlSidePointY));
        }
        else {
            // 画面の底辺
            curlArea.lineTo((float) ((height - curlSidePointY) * -curlLineDistance / curlSidePointY), height);
            // Otherwise both the fold and the flap's far edge (through the corner and (0, S)) are
            // cut at the bottom edge. The fold's x there is L·(1 − height/S), e.g. L 400, S 2000,
            // height 1000 gives 200.
            curlArea.lineTo((float) ((height - curlSidePointY) * -movedPoint.x / (curlSidePointY - movedPoint.y)), height);
            backArea.lineTo((float) ((height - curlSidePointY) * -curlLineDistance / curlSidePointY), height);
            if (mirror) {
                backArea.lineTo(dragLimit, height);
            } else {
                backArea.lineTo(0, height);
            }
            shadowArea.lineTo((float) ((height - curlSidePointY) * -curlLineDistance / curlSidePointY - 10), height + 10);
            shadowArea.lineTo((float) ((height - curlSidePointY) * -movedPoint.x / (curlSidePointY - movedPoint.y) + 10), height + 10);
        }

        //影として描画する領域を算出する。
        double shadowAngle = 0;
        double shadowCurlLineLength = 0;
        // Direction of the flap edge from the fold's top point (L, 0) to the corner; it rotates
        // the flap image, with its sign flipped when exactly one of leftSide and fromBottom holds.
        shadowAngle = Math.atan2(movedPoint.y, movedPoint.x - curlLineDistance);

        if (leftSide ^ fromBottom)
            shadowAngle = -shadowAngle;

        shadowCurlLineLength = Math.sqrt((curlLineDistance - movedPoint.x) * (curlLineDistance - movedPoint.x) + movedPoint.y * movedPoint.y);

        double shadowSize = 0.02;
        double shadowWidth = 0;

        shadowWidth = dragLimit * 2 * shadowSize;
        if (movedPoint.x > 2 * dragLimit * (1 - shadowSize)) {
            shadowWidth = movedPoint.x;
        }

        // 横
        double backSlopeAngle = 0;
        // Tilt of the fold from vertical; equal L and S give 45°.
        backSlopeAngle = Math.atan2(curlLineDistance, curlSidePointY);
        if (leftSide ^ fromBottom)
            backSlopeAngle = -backSlopeAngle;

        // Draw the backBuffer onto the front surface
        Canvas frontCanvas = surfaceHolder.lockCanvas();
        // When no canvas is available nothing is drawn for this step.
        if (frontCanvas != null) {
            PageInfo currentPage = callback.getCurrentPage();
            if (currentPage != null) {
                // 表のcurrentPage 描画
                currentPage.page.draw(frontCanvas, 0, 0, null);

                PageInfo backPage; // めくれた場合に裏面として前後どちらのページを使用するか
                // 裏面ページの選択
                if (reversed && direction > 0 || !reversed && direction <= 0) {
                    backPage = callback.getNextPage();
                } else {
                    backPage = callback.getPrevPage();
                }
                // Only forward turns with direction > 0 shift the back page.
                boolean isNext = direction > 0;
                // Only forward turns shift the back page, by bgTile.parent.width − width. For
                // example, 1620 and 1080 draw it 540 px to the left.
                int backMovedPixel = (backPage == null ? 0 : (isNext ? (backPage.page.parent.width - width) : 0)); // 次ページのにある空白域(最大、一画面分) 次へのめくり
                // めくり部分を地として、裏面を描画する。
                //clip: 描画領域は、現在の描画領域と path の交差部分に設定
                frontCanvas.save();
                // The back page is clipped to the revealed region; the clip is restored before the
                // flap's own clip so the two do not intersect.
                frontCanvas.clipPath(backArea);

                if (backPage != null) {
                    backPage.page.draw(frontCanvas, -backMovedPixel, 0, null);
                }

                frontCanvas.restore(); //戻してから Curl Area を Clip する.

                // Shadows go after the back page and before the flap image, which then covers
                // whatever falls inside curlArea.
                drawShadow(frontCanvas, curlArea.points);

                //表面を描画
                frontCanvas.save();

                boolean isFromBottom = fromBottom;

                // pt1 encodes the dragged corner, x 1 for right and y 1 for bottom; the branches
                // below choose where the flap bitmap's origin goes.
                Point pt1 = new Point(leftSide ? 0 : 1, isFromBottom ? 1 : 0);

                float rotateAngle = (float)(shadowAngle / Math.PI * 180.0);

                int xAnchor = 0;
                int yAnchor = 0;

                // Top-right: anchor + width·(cos, sin) equals the corner, so after rotation the
                // bitmap's top-right corner lands on the folded corner.
                if(pt1.x == 1 && pt1.y == 0) {
                    double x = Math.cos(shadowAngle) * width;
                    double y = Math.sin(shadowAngle) * width;
                    xAnchor = (int) (movedPoint.x - x);
                    yAnchor = (int) (movedPoint.y - y);
                } else if(pt1.x == 1 && pt1.y == 1) {
                    // 山の右下を capture
                    Point from = getPoint(curlArea.points, 0);
                    // Bottom corners: p lies one page height from the first curlArea point, along
                    // the direction toward the last point. From (100, 0) to (400, 400) with height
                    // 1000 the scale is 2, giving (−500, 800) here.
                    Point to = getPoint(curlArea.points, -1);
                    int difX = Math.abs(to.x - from.x);
                    int difY = Math.abs(to.y - from.y);
                    int xSign = (to.y - from.y) >= 0 ? 1 : -1;
                    double dist = height / Math.sqrt(Math.pow(difX, 2) + Math.pow(difY,2));
                    Point p = new Point(from.x - (int)(difX * dist), from.y + xSign * (int)(difY * dist));
                    double x = Math.cos(shadowAngle) * width;
                    double y = Math.sin(shadowAngle) * width;
                    xAnchor = (int) (p.x - x);
                    yAnchor = (int) (p.y - y);
                } else if(pt1.x == 0 && pt1.y == 0) {
                    // Top-left: the bitmap origin sits on the first curlArea point.
                    Point p = getPoint(curlArea.points, 0);
                    xAnchor = p.x;
                    yAnchor = p.y;
                } else if(pt1.x == 0 && pt1.y == 1) {
                    Point from = getPoint(curlArea.points, 0);
                    Point to = getPoint(curlArea.points, -1);
                    int difX = Math.abs(to.x - from.x);
                    int difY = Math.abs(to.y - from.y);
                    int xSign = (to.y - from.y) >= 0 ? 1 : -1;
                    double dist = height / Math.sqrt(Math.pow(difX, 2) + Math.pow(difY,2));
                    Point p = new Point(from.x + (int)(difX * dist), from.y + xSign * (int)(difY * dist));
                    xAnchor = p.x;
                    yAnchor = p.y;
                }

                // The flap image is clipped to curlArea, then rotated about the anchor and moved
                // so its origin is at the anchor.
                frontCanvas.clipPath(curlArea);

                frontCanvas.rotate(rotateAngle, xAnchor, yAnchor);

                frontCanvas.translate(xAnchor, yAnchor);

                if (backBuffer != null) {
                    // drawBackground drew the page at `scale`, so the source rectangle is scaled
                    // by the same factor and stretched back onto the full width×height
                    // destination.
                    Rect src = new Rect(0, 0, width, height);
                    Rect scaledSrc = new Rect(src);
                    GraphicsUtils.scaleRect(scaledSrc, scale);
                    frontCanvas.drawBitmap(backBuffer, scaledSrc, src, null);
                }
                frontCanvas.restore();

                // 紙束領域の描画
                {
                    // Fold position on the top edge, measured from the side being turned.
                    double shadowWeight = curlLineDistance;
                    if(leftSide) {
                        shadowWeight = width - curlLineDistance;
                    }
                    rotateAngle = (float) (backSlopeAngle / Math.PI * 180);
                    int dark = Color.argb(0x4c, 0x00, 0x00, 0x00);
                    int clear = Color.argb(0x00, 0x00, 0x00, 0x00);
                    // Bands get 40% extra length so they still reach the far edge once rotated,
                    // e.g. height 1000 adds 400.
                    int wide = (int)(height * 1.4) - height;

                    frontCanvas.save();
                    frontCanvas.clipPath(curlArea);
                    // Pivots on the fold's endpoint on the bottom or top edge so the bands line up
                    // with the fold.
                    if(fromBottom )
                        frontCanvas.rotate((float) (backSlopeAngle / Math.PI * 180), (float) shadowWeight, (float)height);
                    else
                        frontCanvas.rotate((float) (backSlopeAngle / Math.PI * 180), (float) shadowWeight, (float)0);
                    frontCanvas.translate((float)shadowWeight, 0);

                    int backToEdge = 20;

                    Paint rPaint;
                    rPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    rPaint.setStyle(Paint.Style.FILL);
                    Paint rPaint2;
                    rPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                    rPaint2.setStyle(Paint.Style.FILL);

                    // Two bands beside the fold, 0–20 px and 20–100 px, meet at their darkest
                    // point 20 px from the fold and fade both ways; their signs flip for the left
                    // side.
                    if (leftSide) {
                        rPaint.setShader(new LinearGradient(-20, 0, 10, 0,
                                dark, clear,
                                Shader.TileMode.CLAMP));
                        rPaint2.setShader(new LinearGradient(-100, 0.f, -20, 0.f,
                                clear, dark,
                                Shader.TileMode.CLAMP));
                    } else {
                        rPaint.setShader(new LinearGradient(-10, 0, 20, 0,
                                clear, dark,
                                Shader.TileMode.CLAMP));
                        rPaint2.setShader(new LinearGradient(20, 0.f, 100, 0.f,
                                dark, clear,
                                Shader.TileMode.CLAMP));
                    }

                    // Bands extend upward past the top when pivoting at the bottom, and downward
                    // otherwise.
                    if(leftSide && fromBottom) {
                        frontCanvas.drawRect(new RectF(-backToEdge, -wide, 0, (float) height), rPaint);
                        frontCanvas.drawRect(new RectF(-100, -wide, -backToEdge, (float) height), rPaint2);
                    } else if (leftSide && !fromBottom) {
                        frontCanvas.drawRect(new RectF(-backToEdge, 0, 0, (float) height + wide), rPaint);
                        frontCanvas.drawRect(new RectF(-100, 0, -backToEdge, (float) height + wide), rPaint2);
                    } else if (!leftSide && fromBottom) {
                        frontCanvas.drawRect(new RectF(0, -wide, backToEdge, (float) height), rPaint);
                        frontCanvas.drawRect(new RectF(backToEdge, -wide, 100, (float) height), rPaint2);
                    } else if (!leftSide && !fromBottom) {
                        frontCanvas.drawRect(new RectF(0, 0, backToEdge, (float) height + wide), rPaint);
                        frontCanvas.drawRect(new RectF(backToEdge, 0, 100, (float) height + wide), rPaint2);
                    }

                    frontCanvas.restore();
                }
            }
            // 表面 描画
            surfaceHolder.unlockCanvasAndPost(frontCanvas);
        }
    }

    /**
     * For each polygon edge, closing from the last point back to the first, draws a 30 px gradient
     * strip, plus a radial quarter-disc at the first point; lists with fewer than two points draw
     * nothing.
     */
    private void drawShadow(Canvas canvas, ArrayList<Point> arrayList) {
        // 各辺ごとに個別に影を描画する。
        if(arrayList.size() > 1) {
            Point lastPoint = arrayList.get(arrayList.size() - 1);
            for(Point currentPoint : arrayList) {
                int x1 = lastPoint.x;
                int y1 = lastPoint.y;
                int x2 = currentPoint.x;
                int y2 = currentPoint.y;

                // The sign sets which side of each edge the strip falls on for this corner.
                int spread = !fromBottom && !leftSide || fromBottom && leftSide ? -30 : 30; // 影のspread帯の幅

                // 画面の辺上にある端点は、影が途切れないように画面外まで延長する。
                int startX;
                int endX;
                int endY;
                // Endpoints on the screen's side edges, and edges ending on the top or bottom
                // edge, are extended 30 px off-screen along the same line. From (0, 300) to (200,
                // 100) the start becomes (−30, 330).
                if (x1 == 0) {
                    endY = y2;
                    endX = x2;
                    y1 = (int) ((float) (y2 - y1) / (x2 - x1) * (-30 - x2)) + y2;
                    startX = -30;
                } else if (x1 == width) {
                    startX = x1 + 30;
                    endY = y2;
                    endX = x2;
                    y1 = (int) ((float) (y2 - y1) / (x2 - x1) * (startX - x2)) + y2;
                } else if (y2 == 0) {
                    endY = -30;
                    endX = (int) ((float) (x2 - x1) / (y2 - y1) * (-30 - y1)) + x1;
                    startX = x1;
                } else if (y2 == height && y1 != height) {
                    endY = y2 + 30;
                    endX = (int) ((float) (x2 - x1) / (y2 - y1) * (endY - y1)) + x1;
                    startX = x1;
                } else {
                    endY = y2;
                    endX = x2;
                    startX = x1;
                }

                int dark  = Color.argb(0x3f, 0x00, 0x00, 0x00);
                int clear = Color.argb(0x00, 0x00, 0x00, 0x00);

                // An edge running right to left flips the strip's sign and starts from its left
                // endpoint, so the gradient stays on the same geometric side.
                if (endX <= startX) {
                    spread = -spread;
                }

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(new LinearGradient(0, 0, spread, 0, dark, clear,
                        Shader.TileMode.CLAMP));

                int difX = Math.abs(endX - startX);
                int difY = Math.abs(endY - y1);
                float distance = (float) Math.sqrt(Math.pow(difX, 2) + Math.pow(difY, 2));
                // The rectangle spans spread × distance and is rotated by −90 + velocity·slope so
                // its length runs along the edge; velocity follows whether the edge rises or
                // falls.
                float slopeAngle = (float) (Math.atan2(difY, difX) * 180 / Math.PI);

                int velocity;
                if (endX > startX) {
                    velocity = endY < y1 ? -1 : 1;
                } else {
                    velocity = endY > y1 ? -1 : 1;
                    // 左側の端点を影の起点とする
                    y1 = endY;
                    startX = endX;
                }
                float shadowAngle = -90 + velocity * slopeAngle;

                canvas.save();
                canvas.rotate(shadowAngle, startX, y1);
                canvas.translate(startX, y1);
                canvas.drawRect(new RectF(0, 0, spread, distance), paint);
                canvas.restore();

                // 山のデフォルメ
                if(arrayList.indexOf(currentPoint) == 0) {
                    // Only the first point gets the rounded shadow: a 90° wedge of radius 30
                    // (curleAngle serves as the radius), its start angle depending on the corner.
                    float startAngle = leftSide ? shadowAngle - (fromBottom ? 90 : 180) : (fromBottom ? 0 : 90) + shadowAngle;

                    int render = Color.argb(0x3f, 0x00, 0x00, 0x00);
                    int tline = Color.argb(0x00, 0x00, 0x00, 0x00);

                    int curleAngle = 30;
                    float sweepAngle = 90;
                    RadialGradient anon = new RadialGradient(
                            x2,
                            y2,
                            30, render, tline, Shader.TileMode.CLAMP);
                    Paint ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    ovalPaint.setShader(anon);

                    canvas.drawArc(new RectF(x2 - curleAngle, y2 -curleAngle, x2 + curleAngle, y2 +curleAngle), startAngle, sweepAngle, true, ovalPaint);
                }

                lastPoint = currentPoint;
            }
        }
    }

    /**
     * A negative index means the last point; an out-of-range index, such as any index on an empty
     * list, yields a new (0, 0).
     */
    private static Point getPoint(ArrayList<Point> arrayList, int index) {
        if (index < 0 ) {
            index = arrayList.size() - 1; //　-1を最後の位置に変更
        }

        Point point = null;
        try {
            point = arrayList.get(index);
        } catch (IndexOutOfBoundsException e) {
            point = new Point(0, 0);
        }
        return point;
    }

    /* package */ void onDrag(Point point) {
        // A (0, 0) point is ignored. startTurn must have set startPoint and downPoint.
        if(point.x == 0 && point.y == 0) {
            return;
        }

        // Horizontal finger motion is amplified: with startPoint.x 108 and a 40 px move forward, x
        // becomes 108 + 5·40 = 308.
        float dragHorizontalFactor = 1;

        if (backward) {
            dragHorizontalFactor = 3f;
        } else {
            //進む方向
            dragHorizontalFactor = 5f;
        }

        // Left corners and mirroring each flip the direction; both together cancel out.
        int sign = 1; // 移動方向で符号が変化

        if(leftSide) {
            sign *= -1;
        }
        if(mirror) {
            sign *= -1;
        }
        Point std = new Point();
        std.x = (int)(startPoint.x + dragHorizontalFactor * (point.x - downPoint.x) * sign);
        // Vertical motion is inverted for bottom corners, matching startPoint's y, which is
        // measured from the bottom edge.
        std.y = startPoint.y + (fromBottom ? -1 : 1) * (point.y - downPoint.y);

        drawCurl(std);
    }

    /**
     * The turn completes when the corner passed dragLimit (inverted under mirror), or always when
     * moveForward is set. Returns direction when completing and 0 when the sheet falls back, e.g.
     * curlX 700 with dragLimit 540 and no mirror returns direction.
     */
    public int startAnimation(boolean moveForward) {
        turnComplete = (curlX > dragLimit);
        if (mirror)
            turnComplete = !turnComplete;
        if (moveForward)
            turnComplete = true;

        // Only one chain of step messages runs; later calls update turnComplete without queuing
        // more.
        if(!animationHandler.scheduled) {
            animationHandler.scheduled = true;
            animationHandler.sendEmptyMessage(MSG_RUN_ANIMATION_STEP);
        }
        return turnComplete ? direction : 0;
    }
}
