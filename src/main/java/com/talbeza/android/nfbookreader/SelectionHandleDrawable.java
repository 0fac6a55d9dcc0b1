/*
 * Draws one end, start or end, of an overlay: a thin line along the overlay's edge and a handle
 * image next to it. It also tells whether a touch point falls on that handle. Both images are
 * looked up by resource name at construction and may be missing, in which case that part is
 * skipped. Placement depends on the view's page progression direction and the overlay type.
 * Left-to-right, or right-to-left highlights, use vertical edge lines on the left or right;
 * top-to-bottom, or right-to-left underlines, use horizontal edge lines at the top or bottom.
 * onTouch uses the same computeBounds as draw, so the hit area matches the drawn handle.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * オーバーレイ要素の開始/終了ハンドルの描画と、ハンドルのタッチ判定を行うクラス
 */
public final class SelectionHandleDrawable implements OverlayHandler {

    /** 開始/終了ハンドルを表す定数クラス */
    public static final class HandleType {
        /** 開始ハンドル */
        public static final int START = 1;
        /** 終了ハンドル */
        public static final int END = 2;

        /**
         * The order here is the order values() returns.
         */
        private static final int[] VALUES = {
            START,
            END,
        };

        /**
         * このクラスの定数の配列のクローンを返す。
         * @return 定数を宣言順に含む、新しく生成された配列
         */
        @SuppressWarnings("javadoc")
        public static int[] values() {
            // Cloned so that a caller who changes the returned array cannot change the shared
            // constants.
            return VALUES.clone();
        }

        /**
         * このクラスは定数クラスであり、インスタンスを生成しない
         */
        protected HandleType() {}
    }

    /**
     * getIdentifier yields 0 for an unknown name, and getDrawable then throws NotFoundException;
     * that is mapped to null so a missing image is simply not drawn.
     */
    private static Drawable loadDrawable(Resources resources, int drawableResourceId) {
        Drawable drawable;
        try {
            drawable = resources.getDrawable(drawableResourceId);
        } catch (Resources.NotFoundException e) {
            drawable = null;
        }
        return drawable;
    }

    /** 表示対象のPageViewNovel */
    private final PageViewNovel view;

    /** このSelectionHandleDrawableが表示対象とするオーバーレイ要素の開始/終了のどちらに対応するかを示す値 */
    private final int handleType;

    /** ハンドル部分のDrawable */
    private final Drawable handleDrawable;
    /** 選択範囲の端を示すラインのDrawable */
    private final Drawable lineDrawable;

    /**
     * 開始/終了ハンドル用にリソースを読み込み、このSelectionHandleDrawableを生成する。
     * @param view 表示対象オーバーレイ要素のあるPageViewNovel
     * @param handleType 開始/終了ハンドルのどちらの表示を担当するか
     */
    public SelectionHandleDrawable(PageViewNovel view, int handleType) {
        // A handleType of 0 is rejected here; any other value that is neither START nor END fails
        // at the switch below.
        if (view == null || handleType == 0) {
            throw new NullPointerException();
        }

        this.view = view;
        this.handleType = handleType;

        Context context = view.getContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        String handleDrawableName;
        switch (handleType) {
        case HandleType.START:
            handleDrawableName = "nfbr_select_handle_start";
            break;
        case HandleType.END:
            handleDrawableName = "nfbr_select_handle_end";
            break;
        default:
            throw new AssertionError();
        }

        int handleDrawableResourceId = resources.getIdentifier(handleDrawableName,
                "drawable", packageName);
        handleDrawable = loadDrawable(resources, handleDrawableResourceId);

        String lineDrawableName = "nfbr_select_handle_line";
        int lineDrawableResourceId = resources.getIdentifier(lineDrawableName,
                "drawable", packageName);
        lineDrawable = loadDrawable(resources, lineDrawableResourceId);
    }

    /**
     * オーバーレイ要素の開始/終了どちらかのハンドルと線をCanvasに描画する。
     * @param canvas 対象Canvas
     * @param overlay ハンドルと線を描画したいオーバーレイ要素
     */
    @Override
    public void draw(Canvas canvas, Overlay overlay) {
        if (lineDrawable != null) {
            // The float overlay bounds are rounded to whole pixels before the line is shaped.
            RectF boundsF = overlay.bounds;
            Rect bounds = new Rect(
                    Math.round(boundsF.left),
                    Math.round(boundsF.top),
                    Math.round(boundsF.right),
                    Math.round(boundsF.bottom));

            float density = view.getContext().getResources().getDisplayMetrics().density;

            PageProgressionDirection direction = view.getPageProgressionDirection();
            int type = overlay.type;
            // Any other combination, such as right-to-left with a different overlay type, ends in
            // AssertionError.
            if (       direction == PageProgressionDirection.LEFT_TO_RIGHT
                    || (   direction == PageProgressionDirection.RIGHT_TO_LEFT
                        && type == Overlay.OverlayType.HIGHLIGHT)) {
                // handleTypeに応じて左辺/右辺に寄せた縦線にし、
                // さらに上下左右に軽く膨張させる

                switch (handleType) {
                case HandleType.START:
                    // Example: left-to-right START with overlay bounds (10.4, 20, 50, 40), density
                    // 2 and a 48-pixel-high handle. The rounded rect becomes (10, 20, 10, 40),
                    // then (8, 20, 12, 40) after widening by 2, then (8, 14, 12, 46) after growing
                    // by 48 / 8 = 6 each way vertically.
                    bounds.right = bounds.left;
                    break;
                case HandleType.END:
                    bounds.left = bounds.right;
                    break;
                default:
                    break;
                }

                // The density is truncated, so a density of 1.5 widens the line by 1 pixel on each
                // side; negative insets grow the rectangle.
                bounds.inset(-(int)density, 0);
                if (handleDrawable != null) {
                    bounds.inset(0, -handleDrawable.getIntrinsicHeight() / 8);
                }
            } else if (   direction == PageProgressionDirection.TOP_TO_BOTTOM
                       || (   direction == PageProgressionDirection.RIGHT_TO_LEFT
                           && type == Overlay.OverlayType.UNDERLINE)){
                // handleTypeに応じて上辺/下辺に寄せた横線にし、
                // さらに上下左右に軽く膨張させる

                switch (handleType) {
                case HandleType.START:
                    bounds.bottom = bounds.top;
                    break;
                case HandleType.END:
                    bounds.top = bounds.bottom;
                    break;
                default:
                    break;
                }

                // In the horizontal-line case the line is thickened vertically by the truncated
                // density and stretched sideways by an eighth of the handle width.
                bounds.inset(0, -(int)density);
                if (handleDrawable != null) {
                    bounds.inset(-handleDrawable.getIntrinsicWidth() / 8, 0);
                }
            }else {
                throw new AssertionError();
            }

            lineDrawable.setBounds(bounds);
            lineDrawable.draw(canvas);
        }

        if (handleDrawable != null) {
            // computeBounds reads the handle's intrinsic size, so it is only called once
            // handleDrawable is known to be non-null.
            Rect bounds = computeBounds(overlay);
            handleDrawable.setBounds(bounds);
            handleDrawable.draw(canvas);
        }
    }

    /**
     * 引数のオーバーレイ要素に対する、開始/終了どちらかのハンドルの表示領域を返す。
     *
     * 開始/終了のどちらのハンドルかは、コンストラクトしたときの値で決める
     *
     * @param overlay ハンドルの表示範囲設定の基準にしたいオーバーレイ要素
     * @return ハンドルの表示領域
     */
    private Rect computeBounds(Overlay overlay) {
        // Starts from a rectangle of the handle's intrinsic size at the origin, then moves it next
        // to the overlay corner chosen by direction, type and handleType.
        RectF boundsF = overlay.bounds;
        Rect bounds = new Rect(0, 0,
                handleDrawable.getIntrinsicWidth(), handleDrawable.getIntrinsicHeight());

        PageProgressionDirection direction = view.getPageProgressionDirection();
        int type = overlay.type;
        if (direction == PageProgressionDirection.LEFT_TO_RIGHT) {
            switch (handleType) {
            case HandleType.START:
                bounds.offsetTo(Math.round(boundsF.left), Math.round(boundsF.top));
                // Example: a 40 by 48 handle placed at (10, 20) is first (10, 20, 50, 68), and
                // after this shift (-10, -28, 30, 20): centred on the left edge and sitting above
                // the top.
                bounds.offset(-bounds.width() / 2, -bounds.height());
                break;
            case HandleType.END:
                bounds.offsetTo(Math.round(boundsF.right), Math.round(boundsF.bottom));
                // The end handle hangs below the bottom-right corner, centred horizontally on the
                // right edge.
                bounds.offset(-bounds.width() / 2, 0);
                break;
            default:
                throw new AssertionError();
            }
        } else if (    direction == PageProgressionDirection.RIGHT_TO_LEFT
                    && type == Overlay.OverlayType.HIGHLIGHT) {
            switch (handleType) {
            case HandleType.START:
                bounds.offsetTo(Math.round(boundsF.left), Math.round(boundsF.top));
                bounds.offset(-bounds.width() / 2, -bounds.height());
                break;
            case HandleType.END:
                bounds.offsetTo(Math.round(boundsF.right), Math.round(boundsF.bottom));
                bounds.offset(-bounds.width() / 2, 0);
                break;
            default:
                throw new AssertionError();
            }
        } else if (   direction == PageProgressionDirection.TOP_TO_BOTTOM
                   || (    direction == PageProgressionDirection.RIGHT_TO_LEFT
                        && type == Overlay.OverlayType.UNDERLINE)) {

            switch (handleType) {
            case HandleType.START:
                // In the horizontal-line layout the start handle sits right of the right edge,
                // centred on the top line, and the end handle sits left of the left edge, centred
                // on the bottom line.
                bounds.offsetTo(Math.round(boundsF.right), Math.round(boundsF.top));
                bounds.offset(0, -bounds.height() / 2);
                break;
            case HandleType.END:
                bounds.offsetTo(Math.round(boundsF.left), Math.round(boundsF.bottom));
                bounds.offset(-bounds.width(), -bounds.height() / 2);
                break;
            default:
                throw new AssertionError();
            }
        } else {
            throw new AssertionError();
        }

        return bounds;
    }

    /**
     * 指定座標がこのハンドルの表示領域内にあるかを判定する。
     * @param point タッチ位置
     * @param overlay このSelectionHandleDrawableが担当するハンドルのオーバーレイ要素
     * @return 座標がハンドルの描画範囲に入っていれば真、入っていなければ偽
     */
    @Override
    public boolean onTouch(PointF point, Overlay overlay) {
        boolean hit;
        if (handleDrawable == null) {
            hit = false;
        } else {
            Rect rect = computeBounds(overlay);
            // The touch point is truncated to ints; Rect.contains counts the left and top edges as
            // inside and the right and bottom edges as outside.
            hit = rect.contains((int)point.x, (int)point.y);
        }

        return hit;
    }
}
