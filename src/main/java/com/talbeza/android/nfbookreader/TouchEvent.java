/*
 * Bundle of a classified hit kind, a target string and the MotionEvent passed in. The fields are
 * final, but the MotionEvent is stored as given, not copied.
 */
package com.talbeza.android.nfbookreader;

import android.view.MotionEvent;

public final class TouchEvent {
	public final HitType hitType;
	public final String target;
	public final MotionEvent event;

	public TouchEvent(HitType hitType, String target, MotionEvent s) {
		this.hitType = hitType;
		this.target = target;
		event = s;
	}

	public enum HitType {
		NORMAL,
		NORMAL_PDF,
		LINK,
		HIGHLIGHT,
		CANVAS,
		CONSUMED_EVENT
	}
}
