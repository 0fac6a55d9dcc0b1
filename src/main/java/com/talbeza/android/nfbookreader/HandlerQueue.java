/*
 * Wraps a HandlerThread so callers can queue Messages and Runnables before the thread exists.
 * dispatch and the send helpers buffer into pendingMessages until start creates the thread and its
 * Handler, then replays the buffer in arrival order. The synchronized methods guard handler and
 * the buffer, so start, dispatch and removeMessages never interleave. stop is reached only from
 * finalize; it posts a Looper quit to the thread and clears the handler.
 */
package com.talbeza.android.nfbookreader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// 専用のHandlerThread上でメッセージを処理するキュー。
// start()前に送られたメッセージやRunnableは保留され、start()で順に流される。
public final class HandlerQueue {
	private final String threadName;
	private final Handler.Callback callback;

	// ハンドラスレッドのLooperを終了させる。
	private final Runnable quitTask = new Runnable() { @Override public final void run() { Looper.myLooper().quit(); } };

	public Handler handler = null;
	// start()前に送られたMessageまたはRunnable。
	public final List<Object> pendingMessages = new ArrayList<>();

	public HandlerQueue(Handler.Callback cb, String threadName) { this.callback = cb; this.threadName = threadName; }

	public final synchronized boolean isStarted() { return handler != null; }
	public final synchronized void start() {
		if (handler == null) {
			HandlerThread thread = new HandlerThread(threadName);
			thread.start();
			// getLooper blocks until the started thread has prepared its looper, so handler is
			// non-null only once that looper exists.
			handler = new Handler(thread.getLooper(), callback);
			// 保留中の遅延ハンドルを流す。
			for (Object mes : pendingMessages) {
				if (mes instanceof Message) {
					handler.sendMessage((Message)mes);
				} else {
					handler.post((Runnable)mes);
				}
			}
			// The handler's queue now owns the buffered objects, so clearing stops removeMessages
			// from recycling them later.
			pendingMessages.clear();
		}
	}
	private synchronized void stop() {
		if (handler != null) {
			// quitTask runs on the handler thread, so Looper.myLooper() there is that thread's
			// looper; messages queued ahead of it are handled first.
			handler.post(quitTask);
			handler = null;
		}
	}
	/**
	 * The choice to send or buffer is made under the lock. A dispatch that arrives during start
	 * waits until the replay is done, so new messages follow the buffered ones.
	 */
	public final synchronized void dispatch(Message msg) { if (handler != null) { handler.sendMessage(msg); } else { pendingMessages.add(msg); } }
	private void sendMessageArgs(int code, int arg1, int arg2, Object obj) {
		// Message.obtain may hand back a pooled Message, and every field used is overwritten:
		// sendEmptyMessage(5) gives what=5, arg1=0, arg2=0, obj=null.
		Message mes = Message.obtain();
		mes.what = code;
		mes.arg1 = arg1;
		mes.arg2 = arg2;
		mes.obj = obj;
		dispatch(mes);
	}
	public final void sendArgs(int what, int arg1, int arg2) { sendMessageArgs(what, arg1, arg2, null); }
	public final void sendObject(int code, Object obj) { sendMessageArgs(code, 0, 0, obj); }
	public final void sendEmptyMessage(int code) { sendMessageArgs(code, 0, 0, null); }
	// start()前なら保留中の該当メッセージを取り除いてrecycleする。
	public final synchronized void removeMessages(int code) {
		if (handler != null) {
			handler.removeMessages(code);
		} else {
			// Iterator.remove deletes matches during the scan without a
			// ConcurrentModificationException. Buffered Runnables are never matched, and each
			// removed Message is recycled back to the pool, so it must not be used afterwards.
			for (Iterator<Object> iter = pendingMessages.iterator(); iter.hasNext();) {
				Object obj = iter.next();
				if (obj instanceof Message) {
					Message msg = (Message)obj;
					if (msg.what == code) {
						iter.remove();
						msg.recycle();
					}
				}
			}
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		stop();
		super.finalize();
	}
}
