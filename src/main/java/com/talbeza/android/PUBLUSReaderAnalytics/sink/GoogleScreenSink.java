package com.talbeza.android.PUBLUSReaderAnalytics.sink;

import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

/**
 * Represents sink to Google Analytics
 */
public final class GoogleScreenSink extends AnalyticsSinkBase {
    
    private Tracker tracker;
    
    /**
     * Sends user-view data to Google Analytics.
     *
     * @param eventLog screen log record
     */
    @Override
    public final void emit(final JsonObject eventLog) {
        tracker = ReaderAnalytics.getGoogleAnalyticsTracker();
        if (tracker == null) {
            return;
        }
        
        // Only resume records produce a screen-view hit; stop records send nothing.
        final boolean isOnResume = eventLog.get("isOnResume").getAsBoolean();
        // ScreenView hit.
        if (isOnResume) {
            // set screen as GAs screen name.
            final String screenName = eventLog.get("page_name").getAsString();
            // "&cd" is the screen-name parameter, set on the tracker before the screen-view hit is
            // sent.
            tracker.set("&cd", screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public final OutputConfiguration configure(final OutputConfiguration element) {
        return element;
    }
}
