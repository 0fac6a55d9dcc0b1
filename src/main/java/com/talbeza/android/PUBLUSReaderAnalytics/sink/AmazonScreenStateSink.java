/*
 * Turns serialized ScreenLog JSON into an Amazon Mobile Analytics "UxEvent" and drives the
 * analytics session with it. emit fetches the manager from ReaderAnalytics on each call and drops
 * the log when none is set. It copies the screen, time, user and device fields, adds a fixed
 * lifecycle category and one of two action texts chosen by isOnResume. It then resumes or pauses
 * the session around recording the event. A start only records, while a stop also submits
 * everything queued.
 */
package com.talbeza.android.PUBLUSReaderAnalytics.sink;

import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.google.gson.JsonObject;

public final class AmazonScreenStateSink extends AnalyticsSinkBase {
    
    /**
     * Overwritten on every emit, so it only holds the manager found by the latest call.
     */
    private MobileAnalyticsManager analyticsManager;

    @Override
    public final OutputConfiguration configure(final OutputConfiguration element) {
        return element;
    }
    
    @Override
    public final void emit(final JsonObject log) {
        analyticsManager = ReaderAnalytics.getAmazonMobileAnalyticsManager();
        if (analyticsManager == null) {
            return;
        }
        // Gson's get returns null for a missing key, so a log without "isOnResume" throws here
        // instead of being skipped.
        final boolean isOnResume = log.get("isOnResume").getAsBoolean();
        final String screen = getString(log, AmazonUxEventSink.UxEventKey.Screen.key);
        
        // getString returns null for a missing key, so these attributes are null when the log was
        // built without user id or device info.
        final String userId = getString(log, "user_tracking_id");
        final String dateTime = getString(log, "event_time");
        final String lang = getString(log, "lang");
        final String appName = getString(log, "app_name");
        final String appVersion = getString(log, "app_version");
        final String os = getString(log, "os");
        final String device = getString(log, "device");
        final String screenResolution = getString(log, "screen_resolution");
        
        final String action = (isOnResume) ? "画面の開始" : "画面の終了";
        final AnalyticsEvent event = analyticsManager.getEventClient().createEvent("UxEvent");
        event.withAttribute(AmazonUxEventSink.UxEventKey.Category.key, "画面のライフサイクル通知")
        .withAttribute(AmazonUxEventSink.UxEventKey.Screen.key, screen )
        .withAttribute("event_time", dateTime)
        .withAttribute("user_tracking_id", userId )
        .withAttribute("lang", lang )
        .withAttribute("app_name", appName )
        .withAttribute("app_version", appVersion )
        .withAttribute("os", os )
        .withAttribute("device", device )
        .withAttribute("screen_resolution", screenResolution )
        .withAttribute(AmazonUxEventSink.UxEventKey.Action.key, action );
        
        new StringBuilder().append(event.getEventType()).append(" ")
        .append(event.getAllAttributes().toString()).append(" ")
        .append(event.getAllMetrics().toString());
        // Keep this order. On resume, the session resumes before the event is recorded. On stop, the
        // session pauses first, then the event is recorded, then the events are submitted.
        if(isOnResume) {
            analyticsManager.getSessionClient().resumeSession();
            analyticsManager.getEventClient().recordEvent(event);
        } else {
            analyticsManager.getSessionClient().pauseSession();
            analyticsManager.getEventClient().recordEvent(event);
            analyticsManager.getEventClient().submitEvents();
        }
    }
}
