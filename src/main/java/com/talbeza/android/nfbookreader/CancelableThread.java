/*
 * Thread subclass with a volatile stop flag that other threads set and its run code can read.
 */
package com.talbeza.android.nfbookreader;

// 停止要求をフラグで伝えるスレッド。
public final class CancelableThread extends Thread {
	public volatile boolean stopRequested = false;
}
