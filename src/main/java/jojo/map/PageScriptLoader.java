/*
 * Posted to the activity's handler, so it loads the reply script on the UI thread.
 */
package jojo.map;

final class PageScriptLoader implements Runnable {
	final MarkerSaveTask task;
	final String script;

	PageScriptLoader(MarkerSaveTask task, String script) {
		this.task = task;
		this.script = script;
	}

	@Override
	public void run() {
		task.activity.webView.loadUrl(script);
	}
}
