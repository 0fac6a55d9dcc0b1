/*
 * Pairs a payload with a settable future result built on AbstractFuture. A producer completes it
 * with setResult or setException. Waiters either block in getUninterruptibly or use postMessage to
 * have a Message sent when it completes. Both setters return false when cancellation won the race,
 * and throw when the future was already completed.
 */
package com.talbeza.android.nfbookreader;

import android.os.Message;

import com.talbeza.guava.util.concurrent.AbstractFuture;
import com.talbeza.guava.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutionException;

// ペイロードを持つFuture。完了時に指定のMessageを送信できる。
public final class MessageFuture<P, R> extends AbstractFuture<R> {
	public final P payload;

	public MessageFuture(P payload) { this.payload = payload; }

	// 完了時にmsgをターゲットへ送信する。
	public final void postMessage(final Message msg) { if (msg == null) throw new NullPointerException(); addListener(new Runnable() { @Override public final void run() { msg.sendToTarget(); } }, MoreExecutors.sameThreadExecutor()); }

	// 結果を設定する。キャンセル済みならfalse、それ以外で設定できなければIllegalStateException。
	public final boolean setResult(R result) {
		if (set(result)) {
			return true;
		} else {
			// set fails either after cancel, which is tolerated, or on a second completion, which
			// is treated as a caller error.
			if (!isCancelled()) throw new IllegalStateException();
			return false;
		}
	}

	@Override
	public final boolean setException(Throwable t) {
		if (super.setException(t)) {
			return true;
		} else {
			if (!isCancelled()) throw new IllegalStateException();
			return false;
		}
	}

	// 割り込みを無視して結果を待ち、割り込みがあれば最後に割り込み状態を戻す。
	public final R getUninterruptibly() throws ExecutionException {
		boolean interrupted = false;
		try {
			while (true) {
				try {
					return get();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			if (interrupted) Thread.currentThread().interrupt();
		}
	}
}
