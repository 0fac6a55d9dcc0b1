/*
 * Implements a sound on/off toggle drawn from two bitmaps that are fetched over HTTP and kept in a
 * static array shared by every instance. The constructor fixes a density-based scale, sizes the
 * view from it and starts a background download if either bitmap is missing. The download callback
 * copies the results into the shared array and repaints this view. A touch-down flips the checked
 * state through setChecked, which swaps the bitmap and notifies the listener, guarding against
 * re-entry from inside the listener.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.amoad.common.DensityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

/**
 * ミュートボタンです
 */
final class SoundButton extends ImageView {
    /**
     * ログ
     */
    private static final String TAG = SoundButton.class.getSimpleName();

    /**
     * 画像サイズ
     */
    private static final int IMG_WIDTH  = 80;
    /**
     * Source size in pixels of each bitmap; onMeasure multiplies it by mScale to get the view
     * size.
     */
    private static final int IMG_HEIGHT = 80;

    /**
     * 画像をダウンロードするためのURL
     */
    private static final String [] IMG_URLS = {
            "https://i.amoad.com/creatives/shared/movie/sound_on.png",
            "https://i.amoad.com/creatives/shared/movie/sound_off.png",
    };

    /**
     * These indexes address both IMG_URLS and sImgs, so the two arrays must keep the same order.
     */
    private static final int IMG_ON  = 0;
    private static final int IMG_OFF = 1;

    /**
     * 状態変更通知のリスナ
     */
    private OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * 拡大率
     */
    private final float mScale;

    /**
     * 現在の状態
     */
    private boolean mChecked;

    /**
     * 現在ブロードキャスト中か
     */
    private boolean mBroadcasting;

    /**
     * 画像データ
     */
    private static Bitmap [] sImgs = new Bitmap[2];

    /**
     * コンストラクタ
     */
    public SoundButton(Context context) {
        super(context);

        // Half of the value DensityUtils.getDensity returns, e.g. 3.0 gives 1.5, so the 80-pixel
        // bitmaps are drawn and measured at 120 pixels.
        mScale = DensityUtils.getDensity(context) / 2;

        final Matrix matrix = new Matrix();
        matrix.postScale(mScale, mScale);
        setImageMatrix(matrix);
        // The MATRIX scale type is what makes the image matrix above take effect; onMeasure uses
        // the same factor, so drawing and view size agree.
        setScaleType(ScaleType.MATRIX);

        // Starts a task only while a shared bitmap slot is still empty.
        downloadBitmapIfNeed();
    }

    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports the scaled fixed size, e.g. 80 ×
        // 1.5 = 120 pixels square; the int cast drops any fraction.
        setMeasuredDimension((int) (IMG_WIDTH * mScale), (int) (IMG_HEIGHT * mScale));
    }

    /**
     * 状態変更の通知リスナーを設定します
     */
    public final void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * チェックを設定します
     */
    public final void setChecked(final boolean isChecked) {
        // An unchanged value returns at once, so repeated calls neither repaint nor notify.
        if (mChecked != isChecked) {
            mChecked = isChecked;
            setImage(mChecked);
            // If the listener itself calls setChecked, the state and bitmap still change, but the
            // listener is not called again from inside its own callback.
            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mOnCheckedChangeListener != null){
                    mOnCheckedChangeListener.onCheckedChanged(mChecked);
                }
                mBroadcasting = false;
            }
        }
    }

    /**
     * 現在の状態を返します
     */
    public final boolean isChecked() {
        return mChecked;
    }

    private void setImage(final boolean isChecked) {
        // Before the download finishes, the slot is null and the image is cleared.
        setImageBitmap(isChecked ? sImgs[IMG_ON] : sImgs[IMG_OFF]);
    }

    /**
     * チェック状態をトグルします
     */
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // Only ACTION_DOWN toggles, so one press flips the state once; returning true for every
        // event keeps the rest of the gesture routed to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setChecked(!mChecked);
        }
        return true;
    }

    /**
     * 画像数をダウンロード済みかどうか確認します
     */
    public final boolean isBitmapDownloaded() {
        // True only when every slot of sImgs holds a bitmap; a failed URL leaves its slot null, so
        // a later call downloads again.
        boolean downloaded = true;
        for (final Bitmap bmp : sImgs) {
            if (bmp == null)
                downloaded = false;
        }
        return downloaded;
    }

    /**
     * 画像のダウンロードが必要であればダウンロードをします
     */
    public final void downloadBitmapIfNeed() {
        if (!isBitmapDownloaded()) {
            // IMG_URLS goes in as the task parameters, so result index i matches URL index i.
            new BitmapDownloadTask(new BitmapDownloadTask.CompletionHandler() {
                @Override
                public void completed(final Bitmap [] bmps) {
                    // Copies every slot, including nulls for failed URLs; this runs from
                    // onPostExecute on the main thread, so touching the view here is allowed.
                    System.arraycopy(bmps, 0, sImgs, 0, bmps.length);
                    setImage(mChecked); // ユーザのタッチによりすでに mChecked が変更されている可能性を考慮
                }
            }).execute(IMG_URLS);
        }
    }

    /**
     * HTTPリクエストをしてサーバから画像をダウンロードします
     */
    private static class BitmapDownloadTask extends AsyncTask <String, Void, Bitmap[]> {
        /**
         * ログ
         */
        private static final String TAG = BitmapDownloadTask.class.getSimpleName();

        /**
         * HTTPリクエストタイムアウト [ms]
         */
        private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

        /**
         * 完了ハンドラ
         */
        private final CompletionHandler mHandler;

        /**
         * コンストラクタ
         *
         * @param handler 完了ハンドラ
         */
        public BitmapDownloadTask(final CompletionHandler handler) {
            mHandler = handler;
        }

        /**
         * バックグラウンド処理です
         */
        @Override
        protected Bitmap[] doInBackground(final String... requests) {
            // Slots start null and stay null for any URL that fails.
            final Bitmap [] bmps = new Bitmap[requests.length];
            // Cancellation is checked before each URL; stopping early leaves the later slots null.
            for (int i = 0; i < requests.length && !isCancelled(); i++) {
                InputStream in = null;
                try {
                    final URL url = new URL(requests[i]);
                    final URLConnection conn = url.openConnection();
                    // The five-second limit applies separately to connecting and to each read.
                    conn.setConnectTimeout(TIMEOUT_MILLIS);
                    conn.setReadTimeout(TIMEOUT_MILLIS);
                    in = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, which leaves the slot
                    // empty, the same as a failure.
                    bmps[i] = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Logger.w(TAG, e);
                    // An I/O failure skips only this URL; the finally block still closes the
                    // stream first.
                    continue;
                } catch (OutOfMemoryError e) {
                    Logger.w(TAG, e);
                    // Running out of memory stops the loop and returns the bitmaps decoded so far.
                    return bmps;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
            return bmps;
        }

        /**
         * バックグラウンドが終われば呼び出されます
         */
        @Override
        protected void onPostExecute(final Bitmap result[]) {
            mHandler.completed(result);
        }

        /**
         * 完了ハンドラのインタフェース定義です
         */
        interface CompletionHandler {
            void completed(final Bitmap[] result);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }
}
