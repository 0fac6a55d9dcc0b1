package com.talbeza.android.nfbookreader.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.WindowManager;

import com.talbeza.android.nfbookreader.IntSize;

/**
 * Utility methods for bitmap management
 */
final class BitmapUtils {
    /**
     * デフォルトの Display を用いて，画面の長辺の長さを取得する
     * @param context to get resources
     * @return the larger dimension of the screen
     */
    public static int getScreenMaxDimension(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The longer side is used so that a square bitmap of this size covers both portrait and
        // landscape.
        return Math.max(display.getWidth(), display.getHeight());
    }

    /**
     * 必要とされる大きさの Bitmap を取得します．
     * 条件を満たす bitmap オブジェクトが存在しない場合，新しいオブジェクトを生成します．
     * @param required a size to load
     * @param maxDimension of the screen
     * @param bitmap bitmap to be reused (may be null)
     * @return ready-to-use bitmap object
     */
    public static Bitmap reuseOrCreate(IntSize required, int maxDimension, Bitmap bitmap) {
        // Reuse needs a live, mutable bitmap at least as large as required, with pixel count / 4
        // at most maxDimension² / 3. For example, maxDimension 1200 allows up to 1,920,000 pixels.
        // The long casts stop the products overflowing int.
        boolean ours = bitmap != null
                && !bitmap.isRecycled() && bitmap.isMutable()
                && bitmap.getWidth() >= required.width
                && bitmap.getHeight() >= required.height
                && (long) bitmap.getWidth() * bitmap.getHeight() / 4
                        <= (long) maxDimension * maxDimension / 3;
        if (!ours) {
            // The rejected bitmap is recycled here, so the caller must not use the one passed in
            // afterwards.
            if (bitmap != null) bitmap.recycle();
            bitmap = createBitmapFitting(required, maxDimension);
        }
        return bitmap;
    }

    private static Bitmap createBitmapFitting(IntSize size, int maxDimension) {
        // A size larger than the screen on either side gets an exact-size bitmap, scaled down on
        // memory shortage.
        if (size.width > maxDimension || size.height > maxDimension) {
            return createBitmapScaledDown(size);
        }
        // Bitmap.createBitmap rejects zero sizes, so a screen size of 0 becomes 1.
        if (maxDimension == 0) {
            maxDimension = 1;
        }
        try {
            // A square of the screen's long side fits any size up to the screen in both
            // orientations, so it can be reused later.
            return Bitmap.createBitmap(maxDimension, maxDimension,
                    Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            return createBitmapScaledDown(size);
        }
    }

    /**
     * @param size requested size
     * @return the largest Bitmap that could be allocated
     * @throws OutOfMemoryError if size bytes cannot be alloacated even when scale is 0.25
     */
    private static Bitmap createBitmapScaledDown(IntSize size) throws OutOfMemoryError {
        // Tries areas of 100%, 75%, 50% and 25%, scaling each side by the square root. For
        // example, 1000x800 at 0.5 becomes 707x565.
        for (double scale = 1.0;;) {
            double ratio = Math.sqrt(scale);
            try {
                // Math.max keeps each side at least 1 pixel even for tiny sizes.
                return Bitmap.createBitmap(Math.max(1, (int) (size.width * ratio)),
                        Math.max(1, (int) (ratio * size.height)), Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError oom) {
                scale -= 0.25;
                // After the 25% attempt, scale reaches 0 and the last OutOfMemoryError is
                // rethrown.
                if (!(scale > 0)) throw oom;
            }
        }
    }
}
