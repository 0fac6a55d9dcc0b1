package com.talbeza.android.PUBLUSReaderAnalytics;

import android.support.annotation.Keep;
import android.util.Log;

/**
 * Debug 用ログ入出力API
 */

@Keep
public final class DebugLogger {

    private static final String TAG_PREFIX = "datasdk";
    /**
     * Static and process wide: one setting applies to every caller. It is used as the priority of
     * every line printed.
     */
    private static int LOG_LEVEL = Log.DEBUG;
    /**
     * Logging is off until enableLogging(true) is called.
     */
    private static boolean IS_ENABLED = false;

    /**
     * 当クラスからデバッグ用ログを出力するメソッドです。
     * {@link #enableLogging(boolean)} を true にしなければ本メソッドでログは出力されません。
     * @param message ログに出力する文字列
     */
    static void debugPrint(String message) {
        if (IS_ENABLED) {
            Log.println(LOG_LEVEL, TAG_PREFIX, message);
        }
    }

    /**
     * 当クラスからデバッグ用ログを出力するメソッドです。
     * {@link #enableLogging(boolean)} を true にしなければ本メソッドでログは出力されません。
     * @param tag ログのタグに追加する文字列
     * @param message ログに出力する文字列
     */
    static void debugPrint(String tag, String message) {
        if (IS_ENABLED) {
            // The tag is built as "datasdk:" followed by the given tag.
            String tagString = TAG_PREFIX + ":" + tag;
            Log.println(LOG_LEVEL, tagString, message);
        }
    }

    /**
     * Formatting runs before the enabled check, so its cost and any format error happen even while
     * logging is off. A call with a format and one String argument binds to the (tag, message)
     * overload instead.
     */
    static void debugPrint(String format, Object... args) {
        String message = String.format(format, args);
        debugPrint(message);
    }

    /**
     * ログ出力の有効/無効を設定します。下記呼び出しのログ出力をするかしないかを切り替えます。
     * {@link #debugPrint(String)}、 {@link #debugPrint(String, String)}
     * @param isEnabled ログ出力を有効にするなら true、無効にするなら false
     */
    public static void enableLogging(boolean isEnabled) {
        IS_ENABLED = isEnabled;
    }

    /**
     * ログの種別レベルを取得します。
     * @return ログの種別レベル
     */
    public static int getLogLevel() {
        return LOG_LEVEL;
    }

    /**
     * ログの種別レベルを設定します。デフォルトは debug レベルです。
     * @param level ログの種別レベル
     */
    public static void setLogLevel(int level) {
        // Not range checked. The value goes straight to Log.println as its priority.
        DebugLogger.LOG_LEVEL = level;
    }
}
