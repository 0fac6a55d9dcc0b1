/*
 * Holds a mutable URL and declares the callback interface that receives the completed request.
 */
package com.talbeza.android.nfbookreader;

public final class Request2 {
	
	public String url;
	
	public interface RequestCallback {
		void onRequestComplete(Request2 request);
	}

	public Request2(String url) {
		this.url = url;
	}
}
