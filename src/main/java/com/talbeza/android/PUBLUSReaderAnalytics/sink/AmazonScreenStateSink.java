package com.talbeza.android.PUBLUSReaderAnalytics.sink;

import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.cookpad.puree.b.a_2;
import com.google.gson.k;

/**
 * Reports ScreenLog start and stop records to Amazon Mobile Analytics as "UxEvent" events under a
 * fixed lifecycle category.
 */
public final class AmazonScreenStateSink extends AnalyticsSinkBase {
    
    private MobileAnalyticsManager analyticsManager;

    @Override
    public final a_2 a(final a_2 element) {
        return element;
    }
    
    @Override
    public final void a(final k log) {
        analyticsManager = ReaderAnalytics.getAmazonMobileAnalyticsManager();
        if (analyticsManager == null) {
            return;
        }
        // Read without a presence check; ScreenLog holds isOnResume as a primitive boolean.
        final boolean isOnResume = log.b("isOnResume").f();
        final String screen = getString(log, AmazonUxEventSink.UxEventKey.Screen.key);
        
        final String userId = getString(log, "user_tracking_id");
        final String dateTime = getString(log, "event_time");
        final String lang = getString(log, "lang");
        final String appName = getString(log, "app_name");
        final String appVersion = getString(log, "app_version");
        final String os = getString(log, "os");
        final String device = getString(log, "device");
        final String screenResolution = getString(log, "screen_resolution");
        
        // The first text is used for resume records, the second for stop records. Changing either
        // splits the reported actions.
        final String action = (isOnResume) ? "画面の開始" : "画面の終了";
        final AnalyticsEvent event = analyticsManager.a.a("UxEvent");
        event.b(AmazonUxEventSink.UxEventKey.Category.key, "画面のライフサイクル通知")
        .b(AmazonUxEventSink.UxEventKey.Screen.key, screen )
        .b("event_time", dateTime)
        .b("user_tracking_id", userId )
        .b("lang", lang )
        .b("app_name", appName )
        .b("app_version", appVersion )
        .b("os", os )
        .b("device", device )
        .b("screen_resolution", screenResolution )
        .b(AmazonUxEventSink.UxEventKey.Action.key, action );
        
        new StringBuilder().append(event.a()).append(" ")
        .append(event.b().toString()).append(" ")
        .append(event.c().toString());
        // Keep this order. On resume, b.b() runs before the event is recorded. On stop, b.a() runs
        // first, then the event, then a.a().
        if(isOnResume) {
            analyticsManager.b.b();
            analyticsManager.a.a(event);
        } else {
            analyticsManager.b.a() ;
            analyticsManager.a.a(event);
            analyticsManager.a.a();
        }
    }
}
