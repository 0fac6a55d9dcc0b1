/*
 * Polls how much of one View is visible every 500 ms on a background Timer thread and passes that
 * in-view rate to each registered listener. Callers share one monitor per View through a static
 * weak map. The timer starts when the first listener is added and stops when the last is removed
 * or the view has been garbage-collected.
 */
package com.amoad;

import android.view.View;

import com.amoad.common.ListenerPool;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

final class AMoAdInViewRateMonitor {

    public static final double VIMP_PIXEL_REQUIREMENTS = 0.5;
	public static final long MONITORING_INTERVAL = TimeUnit.MILLISECONDS.toMillis(500);
    public static final long VIMP_TIME_REQUIREMENTS = TimeUnit.SECONDS.toMillis(1);

    public interface Listener {
        public void didUpdateInViewRate(float inViewRate);
    }
    
    /**
     * The WeakHashMap entry can go once the view is unreachable, because the monitor holds its
     * view only weakly.
     */
    public static AMoAdInViewRateMonitor sharedInstanceForView(View view) {
    	AMoAdInViewRateMonitor monitor = sMonitorsForView.get(view);
    	if (monitor == null) {
    		monitor = new AMoAdInViewRateMonitor(view);
    		sMonitorsForView.put(view, monitor);
    	}
    	return monitor;
    }
    
    private AMoAdInViewRateMonitor(View view) {
        mTargetView = new WeakReference<View>(view);
        mListeners = new ListenerPool<Listener>();
    }

    public final void addListener(Listener listener) {
        if (mListeners.add(listener)) {
        	// Only the change from no listeners to one starts the timer, so later adds reuse the
        	// running task.
        	if (mListeners.size() == 1) {
        		startMonitoring();
        	}
        }
    }

    public final void removeListener(Listener listener) {
        if (mListeners.remove(listener)) {
	        if (mListeners.size() == 0) {
	        	stopMonitoring();
	        }
        }
    }

    private void startMonitoring() {
    	// Cancels any earlier timer so two polling tasks never run at once.
    	stopMonitoring();
    	mTimer = new Timer();
    	// With a zero delay, the first rate is reported at once and then every
    	// MONITORING_INTERVAL.
    	mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				View view = mTargetView.get();
				if (view != null) {
					final float rate = AMoAdUtils.calcInViewRate(view);
					mListeners.enumerateWithHandler(new ListenerPool.Handler<Listener>() {
						@Override
						public void handle(Listener listener) {
							listener.didUpdateInViewRate(rate);
						}
					});
				} else {
					// Cancels from the timer thread itself; registered listeners stay in the pool
					// but receive no further updates.
					stopMonitoring();
				}
			}
    	}, 0, MONITORING_INTERVAL);
    }
    
    private void stopMonitoring() {
    	if (mTimer != null) {
    		mTimer.cancel();
    		mTimer = null;
    	}
    }

	private Timer mTimer;
    private WeakReference<View> mTargetView;
    private ListenerPool<Listener> mListeners;
    private static Map<View, AMoAdInViewRateMonitor> sMonitorsForView = new WeakHashMap<View, AMoAdInViewRateMonitor>();
}
