package org.a.deferred

import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * [DeferredObject]の拡張クラスです。
 *
 * @param D コンプリートした際に通知したいデータの型。
 * @param F フェイルした際に通知したいデータの型。
 * @param P 処理途中経過通知時に通知したいデータの型。
 */
class Deferred<D, F, P> : DeferredObject<D, F, P>() {

  /**
   * PENDING状態の場合にこのデファードのコールバックを初期化します。
   */
  fun reset() {
    synchronized(this) {
      // Callbacks are cleared only while pending; a resolved or rejected deferred keeps them.
      if (this.state == Promise.State.PENDING) {
        this.doneCallbacks.clear()
        this.failCallbacks.clear()
        this.progressCallbacks.clear()
        this.alwaysCallbacks.clear()
      }
    }
  }
}
