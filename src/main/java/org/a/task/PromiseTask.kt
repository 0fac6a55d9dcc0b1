package org.a.task

import android.os.AsyncTask
import java.util.concurrent.CancellationException
import org.jdeferred.Promise
import org.a.deferred.Deferred
import org.jdeferred.DeferredManager.StartPolicy
import org.slf4j.LoggerFactory

/**
 * プロミス対応の非同期タスクです。
 *
 * <p>このクラスの実装クラスはバックグラウンドスレッドで実行する要件に応じた処理を[compute]
 * メソッドに実装します。</p>
 *
 * @param P 引数の型。
 * @param Progress 進捗通知データの型。
 * @param R 実行結果の型。
 */
abstract class PromiseTask<P, Progress, R> : AsyncTask<P, Progress, R>() {
  /**
   * プロミスに実行させるエグゼキュータのモードです。
   */
  val mode: StartPolicy = StartPolicy.DEFAULT

  /**
   * 例外が発生した場合に保持する参照です。
   */
  protected var error: Throwable? = null

  /**
   * ロガーです。
   */
  private val logger = LoggerFactory.getLogger(PromiseTask::class.java)

  /**
   * プロミスを実装させるための参照です。
   */
  private val deferred = Deferred<R, Throwable, Progress>()

  /**
   * プロミスを提供します。
   * @return プロミス。
   */
  fun promise(): Promise<R, Throwable, Progress> = this.deferred.promise()

  /**
   * バックグラウンドで処理を行います。
   * @return 処理の結果。
   */
  @Throws(Exception::class)
  abstract fun compute(): R

  /**
   * 進捗を通知します。
   * @param value 進捗通知されたデータ。
   */
  open fun notifyProgress(value: Progress) {
    publishProgress(value)
  }

  /**
   * バックグラウンド処理の結果を[deferred]に通知します。例外が保持されている場合は
   * その例外でフェイル通知します。
   * @param result バッググラウンド処理時の戻り値。
   */
  override fun onPostExecute(result: R) {
    // The stored error takes precedence, so a null result after a failure never resolves the
    // promise.
    val e = this.error
    if (e != null) {
      this.deferred.reject(e)
    } else {
      this.deferred.resolve(result)
    }
  }

  /**
   * [notifyProgress]で通知されたデータをプロミスに引き継ぎます。
   * @param values 進捗通知されたデータ。
   */
  @Deprecated(
    replaceWith = ReplaceWith(expression = "receiver.notify(progress)"),
    message = "override不可。" +
        "Kotlin1.0.3で、このメソッドをoverrideした場合、" +
        "[Progress]に応じた型をバインドしたはずの引数から型情報が抜け落ちてしまい、" +
        "[ClassCastException]が発生するバグが存在する。" +
        " https://youtrack.jetbrains.com/oauth?state=%2Fissue%2FKT-13712"
  )
  override fun onProgressUpdate(vararg values: Progress) {
    // An empty call still notifies, passing null; otherwise only the first value is forwarded.
    if (values.isEmpty()) {
      this.deferred.notify(null)
    } else if (values.isNotEmpty()) {
      this.deferred.notify(values[0])
    }
  }

  /**
   * [deferred]に例外[CancellationException]でフェイル通知します。
   */
  override fun onCancelled() {
    this.deferred.reject(CancellationException())
  }

  /**
   * [deferred]に例外[CancellationException]でフェイル通知します。
   * @param result [doInBackground]の戻り値は利用しません。
   */
  override fun onCancelled(result: R) {
    // AsyncTask calls this instead of onPostExecute after cancellation, so the promise is rejected
    // rather than resolved, through onCancelled() so that a subclass's clean-up runs too.
    onCancelled()
  }

  /**
   * [execute]メソッドから呼び出されるバックグラウンド処理を行います。
   *
   * @param params [execute]から引数として渡された値。利用しません。
   * @return [compute]の戻り値。例外が発生した場合はnull。
   */
  override fun doInBackground(vararg params: P): R? {
    try {
      return compute();
    } catch (e: Throwable) {
      // Storing the error instead of rethrowing lets onPostExecute reject the promise on the main
      // thread.
      this.error = e;
    }

    // Reached only after a failure; onPostExecute ignores this null because error is set.
    return null;
  }
}
