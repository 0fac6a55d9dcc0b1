package com.talbeza.android.PUBLUSReaderAnalytics.sink;

import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics;
import com.cookpad.puree.b.a_2;
import com.google.android.gms.analytics.d;
import com.google.gson.k;

/**
 * Represents sink to Google Analytics
 */
public final class GoogleScreenSink extends AnalyticsSinkBase {
    
    private d tracker;
    
    /**
     * Sends user-view data to Google Analytics.
     *
     * @param eventLog screen log record
     */
    @Override
    public final void a(final k eventLog) {
        tracker = ReaderAnalytics.getGoogleAnalyticsTracker();
        if (tracker == null) {
            return;
        }
        
        // Only resume records produce a screen-view hit; stop records send nothing.
        final boolean isOnResume = eventLog.b("isOnResume").f();
        // ScreenView hit.
        if (isOnResume) {
            // set screen as GAs screen name.
            final String screenName = eventLog.b("page_name").b();
            // "&cd" is the screen-name parameter, set on the tracker before the screen-view hit is
            // sent.
            tracker.a("&cd", screenName);
            tracker.a(new com.google.android.gms.analytics.b.c().a());
        }
    }

    @Override
    public final a_2 a(final a_2 element) {
        return element;
    }
}
