/*
 * Sends serialized event logs to Google Analytics through the tracker held by ReaderAnalytics,
 * doing nothing when none is set. A log with both a variable and a value becomes a user timing hit
 * carrying category, label, variable and time; any other log becomes an event hit with category,
 * action, label and value. In both cases custom dimension entries are added at each enum
 * constant's index. The resulting parameter map is passed to tracker.send.
 */
package com.talbeza.android.PUBLUSReaderAnalytics.sink;

import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants;
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Represents sink to Google Analytics
 */
public final class GoogleUxEventSink extends AnalyticsSinkBase {
    
    /**
     * Replaced on every emit with the tracker current at that moment.
     */
    private Tracker tracker;
    
    /**
     * Sends ux-event data to Google Analytics.
     *
     * @param eventLog UX-Event Log record
     */
    @Override
    public final void emit(final JsonObject eventLog) {
        tracker = ReaderAnalytics.getGoogleAnalyticsTracker();
        if (tracker == null) {
            return;
        }
        
        // custom dimensions
        final JsonObject customDimensions;
        // hasCustomDimensions tests for unrecognised top-level keys; when "custom_dimensions"
        // itself is missing, getSubObject gives null and no dimensions are added.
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
            
            // &utc, &utl, &utv and &utt are the Measurement Protocol timing category, label,
            // variable and time parameters; the optional ones are set only when present.
            final HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder();
            // set category as GAs category.
            builder.set("&utc", category);
            // set label as GAs timing label.
            if (label != null) {
                builder.set("&utl", label);
            }
            // set variable as GAs variable.
            if (variable != null) {
                builder.set("&utv", variable);
            }
            // set value as GAs time.
            if (value != null) {
                // The value is passed as its decimal text, so 350 becomes "350"; its unit is
                // whatever the caller logged.
                builder.set("&utt", Long.toString(value));
            }
            
            if (customDimensions != null) {
                // Every constant is sent as a string, including ones the Amazon sink treats as
                // metrics; absent entries are skipped, and the index comes from
                // toCustomDimensionInt.
                for (final GAConstants.CustomDimension dimension : GAConstants.CustomDimension.values()) {
                    final String value2 = getString(customDimensions, dimension.name());
                    if (value2 != null) {
                        builder.setCustomDimension(dimension.toCustomDimensionInt(), value2);
                    }
                }
            }
            
            logForSendGA = builder.build();
        }
        else {
            // event log
            final String action = getAttributeString(eventLog, GAConstants.Attribute.Action);
            final String category = getAttributeString(eventLog, GAConstants.Attribute.Category);
            final String label = getAttributeString(eventLog, GAConstants.Attribute.Label);
            final Long value = getAttributeLong(eventLog, GAConstants.Attribute.Value);
            
            // &ec, &ea, &el and &ev are the event category, action, label and value parameters;
            // category and action are set even when they are null.
            final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            
            // set category as GAs category.
            builder.set("&ec", category);
            // set action as GAs action.
            builder.set("&ea", action);
            // set label as GAs label.
            if (label != null) {
                builder.set("&el", label);
            }
            // set value as GAs value.
            if (value != null) {
                builder.set("&ev", Long.toString(value));
            }
            
            if (customDimensions != null) {
                for (final GAConstants.CustomDimension dimension : GAConstants.CustomDimension.values()) {
                    final String value2 = getString(customDimensions, dimension.name());
                    if (value2 != null) {
                        builder.setCustomDimension(dimension.toCustomDimensionInt(), value2);
                    }
                }
            }
            
            logForSendGA = builder.build();
        }
        logForSendGA.toString();
        // The map is built fresh for each log and sent as a single hit.
        tracker.send(logForSendGA);
    }

    @Override
    public final OutputConfiguration configure(final OutputConfiguration element) {
        return element;
    }
}
