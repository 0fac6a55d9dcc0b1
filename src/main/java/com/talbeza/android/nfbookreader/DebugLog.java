/*
 * Sends error messages to the Android log with Config.appTitle as the tag, and only while
 * Config.errorLogEnabled is set. logErrorWithCause also attaches the throwable's stack trace. The
 * debug methods each test their own Config flag but write nothing.
 */
package com.talbeza.android.nfbookreader;

import android.util.Log;

/**
 * デバッグ用のログ出力ユーティリティクラス
 */
public final class DebugLog {
    
    public static void logError(String text) {
        if (Config.errorLogEnabled) {
            Log.e(Config.appTitle, text);
        }
    }

    public static void logErrorWithCause(String text, Throwable error) {
        if (Config.errorLogEnabled) {
            Log.e(Config.appTitle, text, error);
        }
    }

    /** 出力は行わない */
    public static void debugStart() {
        if (Config.startLogEnabled) {
            String text = Config.appTitle;
        }
    }

    /** 出力は行わない */
    public static void debugStop() {
      if (Config.timingLogEnabled) {
        String text = Config.appTitle;
      }
    }

    /** 出力は行わない */
    public static void debugTick() {
      if (Config.timingLogEnabled) {
        String text = Config.appTitle;
      }
    }

    /** 出力は行わない */
    public static void debugDetail() {
      if (Config.detailLogEnabled) {
        String text = Config.appTitle;
      }
    }

    /** メッセージをフォーマットしてdebugDetailを呼ぶ */
    public static void debugFormat(String message, Object... args) {
      if (Config.detailLogEnabled) {
        // The format string is only evaluated when detail logging is on, so a bad pattern or an
        // argument mismatch throws IllegalFormatException only in that case.
        String.format(message, args);
        debugDetail();
      }
    }
}
