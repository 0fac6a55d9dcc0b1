/*
 * Lets outside code finish a future with a result, failure or cancellation.
 */
package com.talbeza.android.nfbookreader;

/**
 * 結果・失敗・キャンセルを外から設定できる Future です。
 */
public interface ResultFuture {
    boolean setResult(Object result);

    boolean setFailure(Throwable t);

    boolean cancel(boolean mayInterruptIfRunning);
}
