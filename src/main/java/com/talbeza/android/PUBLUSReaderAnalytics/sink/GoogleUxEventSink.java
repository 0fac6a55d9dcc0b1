package com.talbeza.android.PUBLUSReaderAnalytics.sink;

import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants;
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics;
import com.cookpad.puree.b.a_2;
import com.google.android.gms.analytics.d;
import com.google.gson.k;

import java.util.Map;

/**
 * Represents sink to Google Analytics
 */
public final class GoogleUxEventSink extends AnalyticsSinkBase {
    
    private d tracker;
    
    /**
     * Sends ux-event data to Google Analytics.
     *
     * @param eventLog UX-Event Log record
     */
    @Override
    public final void a(final k eventLog) {
        // The tracker is fetched for every log, and nothing is sent when it is absent.
        tracker = ReaderAnalytics.getGoogleAnalyticsTracker();
        if (tracker == null) {
            return;
        }
        
        // custom dimensions
        final k customDimensions;
        // hasCustomDimensions is true for any unrecognised top-level key. If "custom_dimensions"
        // itself is missing, getSubObject returns null and the dimension loops are skipped.
        if (hasCustomDimensions(eventLog)) {
            customDimensions = getSubObject(eventLog, "custom_dimensions");
        } else {
            customDimensions = null;
        }
        
        // 変数と値を持つログはタイミング用のログとして、それ以外は通常用のを投げる。
        final Map<String, String> logForSendGA;
        if(hasVariableAndValue(eventLog)){
            final String category = getAttributeString(eventLog,GAConstants.Attribute.Category);
            final String label = getAttributeString(eventLog,GAConstants.Attribute.Label);
            final String variable = getAttributeString(eventLog,GAConstants.Attribute.Variable);
            final Long value = getAttributeLong(eventLog,GAConstants.Attribute.Value);
            
            // User-timing hit: "&utc" category, "&utl" label, "&utv" variable, "&utt" timing
            // value. The category is set even when null.
            final com.google.android.gms.analytics.b.d builder = new com.google.android.gms.analytics.b.d();
            // set category as GAs category.
            builder.a("&utc", category);
            // set label as GAs timing label.
            if (label != null) {
                builder.a("&utl", label);
            }
            // set variable as GAs variable.
            if (variable != null) {
                builder.a("&utv", variable);
            }
            // set value as GAs time.
            if (value != null) {
                builder.a("&utt", Long.toString(value));
            }
            
            // Every dimension, metric or not, is sent as a string under its toCustomDimensionInt
            // index. Entries missing from the object are skipped.
            if (customDimensions != null) {
                for (final GAConstants.CustomDimension dimension : GAConstants.CustomDimension.values()) {
                    final String value2 = getString(customDimensions, dimension.name());
                    if (value2 != null) {
                        builder.a(dimension.toCustomDimensionInt(), value2);
                    }
                }
            }
            
            logForSendGA = builder.a();
        }
        else {
            // event log
            final String action = getAttributeString(eventLog, GAConstants.Attribute.Action);
            final String category = getAttributeString(eventLog, GAConstants.Attribute.Category);
            final String label = getAttributeString(eventLog, GAConstants.Attribute.Label);
            final Long value = getAttributeLong(eventLog, GAConstants.Attribute.Value);
            
            // Event hit: "&ec" and "&ea" are always set, even when null. Label and value are added
            // only when present.
            final com.google.android.gms.analytics.b.a_2 builder = new com.google.android.gms.analytics.b.a_2();
            
            // set category as GAs category.
            builder.a("&ec", category);
            // set action as GAs action.
            builder.a("&ea", action);
            // set label as GAs label.
            if (label != null) {
                builder.a("&el", label);
            }
            // set value as GAs value.
            if (value != null) {
                builder.a("&ev", Long.toString(value));
            }
            
            if (customDimensions != null) {
                for (final GAConstants.CustomDimension dimension : GAConstants.CustomDimension.values()) {
                    final String value2 = getString(customDimensions, dimension.name());
                    if (value2 != null) {
                        builder.a(dimension.toCustomDimensionInt(), value2);
                    }
                }
            }
            
            logForSendGA = builder.a();
        }
        logForSendGA.toString();
        // Exactly one hit is sent per log, either timing or event.
        tracker.a(logForSendGA);
    }

    @Override
    public final a_2 a(final a_2 element) {
        return element;
    }
}
