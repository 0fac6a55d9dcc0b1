package jojo.iggy;

final class LoadScriptRunnable implements Runnable {
	final String script;
	final SetParamsTask task;

	LoadScriptRunnable(SetParamsTask settask, String script1) {
		task = settask;
		script = script1;
	}

	@Override
	public final void run() {
		task.activity.webView.loadUrl(script);
	}
}
