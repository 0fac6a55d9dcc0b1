/*
 * Wraps another Drawable and shows it once on a fixed timeline. setVisible(true, true) stamps the
 * start, fade-in end, fade-out start and fade-out end from the current uptime, and each draw picks
 * its phase from the clock. During the fades, draw scales the inner drawable's alpha by elapsed
 * time and invalidates itself at once so frames keep coming. While waiting or holding, it
 * schedules a single invalidate at the next phase boundary instead. The inner drawable's callbacks
 * are forwarded through this wrapper, and bounds, state, level and color filter are passed down to
 * it.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * 引数で与えられたDrawableをfade-inさせた後、holdさせ、 fade-outさせるラッパー。
 */
public final class FadeDrawable extends Drawable {

    /** 内部で描画に使うDrawable */
    private final Drawable drawable;
    
    /** 表示を開始するまでに待機する時間(ミリ秒) */
    private final int      startDelay;
    
    /** fade-inにかかる時間(ミリ秒) */
    private final int      fadeInDuration;
    
    /** fade-inが完了してfade-out開始までに表示したままにしておく時間(ミリ秒) */
    private final int      holdDuration;
    
    /** fade-outにかかる時間(ミリ秒) */
    private final int      fadeOutDuration;
    
    /** 内部のDrawableに対して設定された透過度 */
    private int            alpha = 255;
    
    /** 次回スケジュールされたinvalidateSelfがある時刻 */
    private long           nextScheduledTime = Long.MAX_VALUE;
    
    /** 実際に表示を開始させる時刻 (as SystemClock.uptimeMillis()) */
    private long           startTime;
    
    /** fade-inが完了する時刻 */
    private long           fadeInEnd;
    
    /** fade-outを開始する時刻 */
    private long           fadeOutStart;
    
    /** fade-outが完了する時刻 */
    private long           fadeOutEnd;
    
    /** 内部のDrawableに設定するCallback (内部Drawableからは弱参照でしか保持されないため、ここで保持する) */
    private final Callback drawableCallback = new DrawableCallback();
    
    /**
     * @param drawable ラップ対象Drawableインスタンス
     */
    public FadeDrawable(Drawable drawable) {
        if (drawable == null) {
            throw new NullPointerException();
        }
        
        this.drawable = drawable;
        // Fixed timing: with no delay the drawable is fully shown after 300 ms, holds until 3300
        // ms and is gone at 4300 ms.
        startDelay = 0;
        fadeInDuration = 300;
        holdDuration = 3000;
        fadeOutDuration = 1000;

        // Routes the inner drawable's invalidate and schedule requests to this wrapper's own
        // callback, so they reach whatever hosts the wrapper.
        drawable.setCallback(drawableCallback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas) {
        // Until setVisible(true, true) runs, all four times are 0, so none of the branches below
        // match and nothing is drawn; the same holds once now is past fadeOutEnd.
        long now = SystemClock.uptimeMillis();
        if (now < startTime) {
            scheduleInvalidate(startTime);
        } else if (now <= fadeInEnd && fadeInDuration > 0) {
            // fade-in中
            float fadeInRatio = (float)(now - startTime) / fadeInDuration;
            // Example: with 150 ms of the 300 ms fade-in gone and alpha 255, the ratio is 0.5 and
            // the inner alpha becomes 127; the fadeInDuration > 0 test keeps a zero duration from
            // dividing by zero.
            drawable.setAlpha((int)(fadeInRatio * alpha));
            drawable.draw(canvas);
            invalidateSelf();
        } else if (now < fadeOutStart) {
            // During the hold the wrapper's own alpha is used unscaled, and the next redraw is
            // only needed at fadeOutStart.
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
            scheduleInvalidate(fadeOutStart);
        } else if (now <= fadeOutEnd && fadeOutDuration > 0) {
            // fade-out中
            float fadeOutRatio = (float)(fadeOutEnd - now) / fadeOutDuration;
            // Example: 250 ms before fadeOutEnd of a 1000 ms fade-out, the ratio is 0.25 and alpha
            // 255 becomes 63.
            drawable.setAlpha((int)(fadeOutRatio * alpha));
            drawable.draw(canvas);
            invalidateSelf();
        }
        
        // Cleared after every draw, so scheduleInvalidate only skips a request when an earlier
        // time was already posted since the last draw.
        nextScheduledTime = Long.MAX_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | drawable.getChangingConfigurations();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Drawable getCurrent() {
        return drawable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOpacity() {
        // The alpha changes over time, so the result is always reported as translucent rather than
        // taken from the inner drawable.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Drawable mutate() {
        drawable.mutate();
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onLevelChange(int level) {
        return drawable.setLevel(level);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onStateChange(int[] state) {
        return drawable.setState(state);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlpha(int alpha) {
        // Only stored here; draw uses it as the top alpha, scaling it during the fades and
        // applying it as is during the hold.
        this.alpha = alpha;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        drawable.setColorFilter(cf);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Only a visible call with restart starts a new timeline; other calls keep the current one
        // and just pass visibility down.
        if (visible && restart) {
            startTime = SystemClock.uptimeMillis() + startDelay;
            fadeInEnd = startTime + fadeInDuration;
            fadeOutStart = fadeInEnd + holdDuration;
            fadeOutEnd = fadeOutStart + fadeOutDuration;
            scheduleInvalidate(startTime);
        }

        drawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }
    
    /**
     * 指定時刻のinvalidateSelfをscheduleするが、それ以前に既にscheduleされているinvalidateSelfがあれば何もしない。
     * @param when このDrawableのinvalidateSelfを呼び出させたい時刻 (as SystemClock.uptimeMillis())
     */
    private void scheduleInvalidate(long when) {
        // A pending time that is earlier or equal makes this a no-op; each posted request gets its
        // own new Runnable.
        if (when < nextScheduledTime) {
            nextScheduledTime = when;
            scheduleSelf(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            }, when);
        }
    }
    
    /**
     * drawableのCallbackを実装するクラス
     */
    private final class DrawableCallback implements Callback {
        /**
         * {@inheritDoc}
         */
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    }
}
