/*
 * Turns raw touch events into delayed single-tap notifications. A down starts tracking and counts
 * a tap, and moving past the system touch slop cancels tracking. The first up schedules a check
 * after the double-tap timeout, which reports a tap only if no second down came and tracking
 * survived. The check always resets the tap count, so detection starts over after each timeout.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;


public final class TapDetector {
	private float downX;
	private float downY;
	boolean tracking;
	int tapCount;

	public TapDetector() {
		super();
		this.downX = 0f;
		this.downY = 0f;
		this.tracking = false;
		this.tapCount = 0;
	}

	public final void dispatchTouch(final TouchEvent touchEvent, final MotionEventListener motionEventListener) {
		int touchSlop = ViewConfiguration.getTouchSlop();
		final MotionEvent event = touchEvent.event;
		final PointF point = touchEvent.point;
		int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		// The low byte is the action code: 0 is down, 1 is up and 2 is move, as in MotionEvent;
		// other actions are ignored.
		switch (event.getAction() & 0xFF) {
			case 0: {
				this.downX = point.x;
				this.downY = point.y;
				this.tracking = true;
				++this.tapCount;
				break;
			}
			case 1: {
				if (this.tapCount != 1) {
					break;
				}
				final MotionEvent copy = MotionEvent.obtain(event);
				// Report a single tap only if no second tap arrives within the double-tap timeout.
				new Handler().postDelayed((Runnable)new Runnable() {
					@Override
					public void run() {
						if (TapDetector.this.tapCount != 2 && TapDetector.this.tracking) {
							copy.setLocation(point.x, point.y);
							motionEventListener.onEvent(new com.talbeza.android.nfbookreader.TouchEvent(com.talbeza.android.nfbookreader.TouchEvent.HitType.NORMAL, null, copy));
						}
						TapDetector.this.tapCount = 0;
					}
				}, (long)doubleTapTimeout);
				break;
			}
			case 2: {
				if (!this.tracking || (Math.abs(this.downX - point.x) <= touchSlop && Math.abs(this.downY - point.y) <= touchSlop)) {
					break;
				}
				this.tracking = false;
				break;
			}
		}
	}
}
