/*
 * Handles two-finger pinch zoom for a comic page view. When a pinch begins, it cancels any pending
 * scroll restore, stops the zoom animation, disables scroll animation and records the focus point.
 * Each scale event multiplies the factor into a running scale clamped to between 1 and 4. The
 * listener is notified only when the clamped value changes, and always with the focus recorded at
 * the start. When the pinch ends, the listener hears about it and scroll animation is re-enabled
 * on the main thread 100 ms later.
 */
package com.talbeza.android.nfbookreader.scroll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.PageViewComic;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 2本指でのZoom操作を処理する
 * Listener
 *
 */
public final class ZoomGestureListener
        extends android.view.ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final String tag = getClass().getSimpleName();
    /**
     * Set true when a pinch begins and false after it ends.
     */
    private final AtomicBoolean scaling;
    /**
     * Running zoom factor, starting at 1.0; onScale keeps it between 1 and 4.
     */
    public float currentScale;
    /**
     * Recorded only in onScaleBegin, so every onScaleChanged call within one pinch uses the
     * starting focus, not the moving one.
     */
    private int lastFocusX;
    private int lastFocusY;
    PageViewComic pageView;
    /**
     * Bound to the main looper, so the restore runnable always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-enables scroll animation; posted after a pinch ends and cancelled when a new one begins.
     */
    private final Runnable restoreScrollRunnable = new Runnable() {
        @Override
        public final void run() {
            pageView.setScrollAnimationEnabled(true);
        }
    };

    private Context context;
    private ZoomListener zoomListener;


    public ZoomGestureListener(
            final Context context,
            final PageViewComic pageView,
            final ZoomListener listener) {
        this.context = context;
        this.pageView = pageView;
        this.zoomListener = listener;
        scaling = new AtomicBoolean(false);
        currentScale = 1.0f;
    }

    /**
     * Called when a scale begins.
     */
    @Override
    public final boolean onScaleBegin(final android.view.ScaleGestureDetector detector) {
        new StringBuilder("onScaleBegin : ").append(detector.getScaleFactor());
        DebugLog.debugDetail();
        // Cancels a pending restore, so a new pinch that starts within 100 ms of the last one
        // keeps scrolling disabled.
        handler.removeCallbacks(restoreScrollRunnable);
        // このタイミングでAnimationを強制終了させる
        pageView.zoomScroller.stopAnimation();
        // Scrollを無効化
        pageView.setScrollAnimationEnabled(false);
        lastFocusX = (int) detector.getFocusX();
        lastFocusY = (int) detector.getFocusY();
        scaling.set(true);
        // 倍率変更Start
        zoomListener.onScaleStart();
        // The simple listener's default returns true, so the detector goes on to deliver scale
        // events.
        return super.onScaleBegin(detector);
    }

    /**
     * Called when a scale ends.
     */
    @Override
    public final void onScaleEnd(final android.view.ScaleGestureDetector detector) {
        new StringBuilder("onScaleEnd : ").append(detector.getScaleFactor());
        DebugLog.debugDetail();

        // 倍率変更終了
        zoomListener.onScaleFinish();

        super.onScaleEnd(detector);
        // Removing before posting leaves at most one restore pending.
        handler.removeCallbacks(restoreScrollRunnable);
        handler.postDelayed(restoreScrollRunnable, 100);
        scaling.set(false);
    }

    /**
     * Called when the scale is changed.
     */
    @Override
    public final boolean onScale(final android.view.ScaleGestureDetector detector) {
        new StringBuilder("onScale : ").append(detector.getScaleFactor());
        DebugLog.debugDetail();

        final float dScale = detector.getScaleFactor();
        // The detector's factor is relative to the last handled event, so multiplying accumulates
        // it; for example, 3.5 times 1.2 gives 4.2, which is clamped to 4.
        float newScale = currentScale * dScale;

        final float MIN_SCALE = 1;
        final float MAX_SCALE = 4;

        if (newScale < MIN_SCALE) {
            newScale = MIN_SCALE;
        }
        if (newScale > MAX_SCALE) {
            newScale = MAX_SCALE;
        }

        // スケール量が変化している場合はListenerを呼ぶ
        if (newScale != currentScale) {
            currentScale = newScale;

            // 倍率変更を実行
            zoomListener.onScaleChanged(currentScale, lastFocusX, lastFocusY);
        }

        new StringBuilder("scale : ").append(currentScale);
        DebugLog.debugDetail();
        // Returning true marks the event handled, so the next scale factor is measured from this
        // event rather than accumulated.
        return true;
    }


    /**
     * During one pinch the listener receives onScaleStart, then zero or more onScaleChanged calls,
     * then onScaleFinish.
     */
    public interface ZoomListener {
        public void onScaleStart();
        public void onScaleFinish();

        public void onScaleChanged(float currentScale, int focusX, int focusY);
    }
}
