/*
 * Runs Foxit work on one dedicated HandlerThread, which is started in the static initializer and
 * fed through an executor on its looper. Each FoxitTask is wrapped in a Callable that acquires
 * Foxit, calls the task and releases Foxit in a finally block, and is handed out as a
 * ListenableFuture. submit always queues; submitOrRun runs inline when already on the Foxit
 * thread; submitFuture defers the submitOrRun call behind a task the caller runs later. await
 * blocks on a future and rethrows its failure with the original type.
 */
package com.talbeza.android.nfbookreader;

import android.os.HandlerThread;

import com.talbeza.android.foxit.Foxit;
import com.talbeza.android.foxit.FoxitException;
import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.android.nfbookreader.util.RunBeforeFuture;
import com.talbeza.guava.base.Preconditions;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;
import com.talbeza.guava.util.concurrent.ListenableFutureTask;
import com.talbeza.guava.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Foxitの処理を専用のスレッドで実行するためのExecutor
 */
public final class FoxitExecutor {
    
    /** Foxitの処理を実際に行うスレッド */
    private static final HandlerThread thread = new HandlerThread("Foxit");
    /** Foxitタスクを実行するExecutor.シングルスレッドなのでFifo. */
    private static final MainThreadExecutor executor;
    
    static {
        // The thread is started before getLooper is called, because getLooper returns null for a
        // thread that is not alive.
        thread.start();
        executor = new MainThreadExecutor(thread.getLooper());
    }
    
    public interface FoxitTask<V> {
        /**
         * Foxitの処理を行って、その結果を返します。
         * @return Foxitの処理結果
         * @throws FoxitException 処理中にFoxit側で例外が発生した場合
         */
        V call() throws FoxitException;
    }
    
    /** Foxitを獲得してタスクを実行し、最後に解放します。 */
    private static <V> V callWithFoxit(FoxitTask<V> task) throws FoxitException {
        Foxit foxit = Foxit.acquire();
        try {
            return task.call();
        } finally {
            // Release runs even when the task throws, so a failing task does not keep Foxit held.
            foxit.release();
        }
    }
    
    /**
     * 指定されたFoxit処理を行う新しいCallableオブジェクトを返します。
     * @param task 処理対象のタスク
     * @return 指定されたタスクを実行するCallableオブジェクト
     */
    private static <V> Callable<V> toCallable(final FoxitTask<V> task) {
        return new Callable<V>() {
            @Override
            public V call() throws FoxitException {
                return callWithFoxit(task);
            }
        };
    }
    
    /**
     * 指定のRunnableをFoxitのスレッドで実行します。
     */
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
    
    /**
     * 指定のFoxit処理をスレッドに実行依頼して、その結果のFutureを返します。
     * @param task 処理対象のタスク
     * @param <V> 結果の型
     * @return 処理結果のFuture
     */
    public static <V> ListenableFuture<V> submit(FoxitTask<V> task) {
        Preconditions.checkNotNull(task);
        ListenableFutureTask<V> future = ListenableFutureTask.create(toCallable(task));
        execute(future);
        return future;
    }
    
    /**
     * 指定のFutureを待ちます。Futureで発生した例外はこのメソッドで再送出されます。
     * @param future 待機対象のFuture
     * @param <V> 結果の型
     * @return 処理結果
     * @throws FoxitException Foxit処理の中で
     * 例外が発生して処理を中断された場合に発生します。
     */
    public static <V> V await(Future<V> future) throws FoxitException {
        try {
            // Blocks the calling thread until the task finishes.
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Unwraps the task's failure: FoxitException, runtime exceptions and errors are thrown
            // as they are, and any other checked cause is wrapped in UncheckedExecutionException.
            if (cause instanceof FoxitException) {
                throw (FoxitException)cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            } else if (cause instanceof Error) {
                throw (Error)cause;
            } else {
                throw new UncheckedExecutionException(cause);
            }
        } catch (InterruptedException e) {
            // Interruption is turned into an unchecked exception, so callers only have to declare
            // FoxitException.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * 指定のFoxit処理をFoxitのスレッドで実行します。
     * 現在のスレッドがFoxitのスレッドである場合は、呼び出し元のスレッドで直接実行され、
     * その結果をFutureとして返します。
     * @param task 処理対象のタスク
     * @param <V> 結果の型
     * @return 処理結果のFuture
     */
    public static <V> ListenableFuture<V> submitOrRun(FoxitTask<V> task) {
        ListenableFutureTask<V> future = ListenableFutureTask.create(toCallable(task));
        // Running inline means a task on the Foxit thread that waits for this future is not left
        // waiting on an entry queued behind itself, which could never run.
        if (Thread.currentThread().equals(thread)) {
            // Foxitスレッドから呼ばれた場合、直接実行します。
            future.run();
        } else {
            execute(future);
        }
        return future;
    }
    
    /**
     * submitOrRunの呼び出しを遅延させたタスクと、その結果を展開したFutureの組を返します。
     * @param task 処理対象のタスク
     * @param <V> 結果の型
     * @return 呼び出し用タスクと結果のFutureの組
     */
    public static <V> RunBeforeFuture<V> submitFuture(final FoxitTask<V> task) {
        // The outer task only calls submitOrRun when it is run, and its result is itself a future.
        ListenableFutureTask<ListenableFuture<V>> future = ListenableFutureTask.create(new Callable<ListenableFuture<V>>() {
            @Override
            public ListenableFuture<V> call() throws Exception {
                return submitOrRun(task);
            }
        });
        // Flattens the nested future, so innerFuture completes with the task's value once the
        // outer task has run and the submitted Foxit work has finished.
        ListenableFuture<V> innerFuture = Futures.dereference(future);
        return new RunBeforeFuture<V>(future, innerFuture);
    }
}
