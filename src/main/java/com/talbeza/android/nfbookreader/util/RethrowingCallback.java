/*
 * Base FutureCallback whose onFailure ignores cancellation and rethrows every other failure
 * wrapped, with Errors in ExecutionError and the rest in UncheckedExecutionException.
 */
package com.talbeza.android.nfbookreader.util;

import com.talbeza.guava.util.concurrent.ExecutionError;
import com.talbeza.guava.util.concurrent.FutureCallback;
import com.talbeza.guava.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.CancellationException;

/**
 * 失敗時の処理が実装済みのコールバックです。
 * 
 * 失敗時の処理は、Future の実行中にエラーが発生した場合に
 * そのエラーを呼び出し元に改めて throw するだけのシンプルな処理を行います。
 * （CancellationException の場合は throw しません。）
 * このクラスを継承することで、成功時の処理だけを実装すれば良いようにします。
 */
public abstract class RethrowingCallback<V> implements FutureCallback<V> {
    @Override
    public void onFailure(Throwable t) {
        // The throw happens on whichever thread the executor given with the callback runs it on.
        if (!(t instanceof CancellationException)) {
            if (t instanceof Error) {
                throw new ExecutionError("Unexpected failure", (Error) t);
            } else {
                throw new UncheckedExecutionException("Unexpected failure", t);
            }
        }
    }
}
