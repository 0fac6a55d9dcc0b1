/*
 * Loads a script URL into the task's activity WebView; SetParamsTask posts it to the main thread.
 */
package jojo.iggy;

final class LoadScriptRunnable implements Runnable {
	final String script;
	final SetParamsTask task;

	LoadScriptRunnable(SetParamsTask task, String script) {
		this.task = task;
		this.script = script;
	}

	@Override
	public final void run() {
		task.activity.webView.loadUrl(script);
	}
}
