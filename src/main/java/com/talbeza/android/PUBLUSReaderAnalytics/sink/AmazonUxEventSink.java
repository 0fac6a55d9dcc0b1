/*
 * Converts serialized event logs into Amazon Mobile Analytics "UxEvent" records. emit reads the
 * manager from ReaderAnalytics on each call and does nothing without one, then copies the
 * category, action, screen, time, user and device fields as attributes. A log holding both a
 * variable and a value uses the variable as its action and sends the label and value under fixed
 * OtherAttribute codes, the value as a metric; other logs add label and value as plain attributes.
 * Entries of the custom dimension and other attribute maps are then added for each enum constant,
 * and the event is recorded without being submitted.
 */
package com.talbeza.android.PUBLUSReaderAnalytics.sink;

import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants;
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class AmazonUxEventSink extends AnalyticsSinkBase {
    /**
     * Refreshed at the start of every emit.
     */
    private MobileAnalyticsManager analyticsManager;

    /**
     * Sends a ux-event log to Amazon Mobile Analytics.
     */
    @Override
    public final void emit(final JsonObject log) {
        analyticsManager = ReaderAnalytics.getAmazonMobileAnalyticsManager();
        if (analyticsManager == null) {
            return;
        }
        final String category = getEventField(log, UxEventKey.Category);
        // logs with a variable and a value report the variable as the action
        final boolean isViewerLog = hasVariableAndValue(log);
        final String action = isViewerLog ? getEventField(log, UxEventKey.Variable) : getEventField(log, UxEventKey.Action);
        final String screen = getEventField(log, UxEventKey.Screen);
        final String label = getEventField(log, UxEventKey.Label);
        // Null when the key is absent, which the non-viewer branch uses to skip the value
        // attribute.
        final Long uxValue = log.has(UxEventKey.Value.key) ?
                log.get(UxEventKey.Value.key).getAsLong() : null;
        
        final String userId = getString(log, "user_tracking_id");
        final String dateTime = getString(log, "event_time");
        final String lang = getString(log, "lang");
        final String appName = getString(log, "app_name");
        final String appVersion = getString(log, "app_version");
        final String os = getString(log, "os");
        final String device = getString(log, "device");
        final String screenResolution = getString(log, "screen_resolution");
        
        final AnalyticsEvent event = analyticsManager.getEventClient().createEvent("UxEvent");
        event.withAttribute(UxEventKey.Category.key, category)
                .withAttribute(UxEventKey.Action.key, action)
                .withAttribute(UxEventKey.Screen.key, screen)
                .withAttribute("event_time", dateTime)
                .withAttribute("user_tracking_id", userId)
                .withAttribute("lang", lang)
                .withAttribute("app_name", appName)
                .withAttribute("app_version", appVersion)
                .withAttribute("os", os)
                .withAttribute("device", device)
                .withAttribute("screen_resolution", screenResolution);
        if(isViewerLog) {
            assert uxValue != null;
            // The label goes under ContentPageNoFrom's code and the value becomes the TimeOnPage
            // metric, so a value of 1200 is sent as the metric 1200.0; no separate label or value
            // attribute is added in this branch.
            event.withAttribute(GAConstants.OtherAttribute.ContentPageNoFrom.toAmaCode(),label)
            .withMetric(GAConstants.OtherAttribute.TimeOnPage.toAmaCode(), Double.valueOf(uxValue.doubleValue()) );
        } else {
            // Optional fields are attached only when present; the value is sent as its decimal
            // text, so 42 becomes "42".
            if (label != null) {
                event.withAttribute(UxEventKey.Label.key, label);
            }
            if (uxValue != null) {
                event.withAttribute(UxEventKey.Value.key, String.valueOf(uxValue));
            }
        }
        
        // hasCustomDimensions checks for unrecognised top-level keys, not for "custom_dimensions"
        // itself; if that key is absent, getSubObject returns null, every lookup below returns
        // null and nothing is added.
        if (hasCustomDimensions(log)) {
            final JsonObject customDimensions = getSubObject(log, "custom_dimensions");
            // Each enum constant is looked up by name() in the sub-object; constants marked
            // isMetric become double metrics, the rest become string attributes, and absent
            // entries are skipped.
            for (final GAConstants.CustomDimension dimension : GAConstants.CustomDimension.values()) {
                if (!dimension.isMetric()) {
                    final String value = getString(customDimensions, dimension.name());
                    if (value != null) {
                        event.withAttribute(dimension.toAmaCode(), value);
                    }
                } else {
                    final Double value = getDouble(customDimensions, dimension.name());
                    if (value != null) {
                        event.withMetric(dimension.toAmaCode(), value);
                    }
                }
            }
        }
        
        // Same per-constant mapping as above, applied to the "other_attributes" object.
        if (hasOtherAttributes(log)) {
            final JsonObject otherAttributes = getSubObject(log, "other_attributes");
            for (final GAConstants.OtherAttribute attribute : GAConstants.OtherAttribute.values()) {
                if (!attribute.isMetric()) {
                    final String value = getString(otherAttributes, attribute.name());
                    if (value != null) {
                        event.withAttribute(attribute.toAmaCode(), value);
                    }
                } else {
                    final Double value = getDouble(otherAttributes, attribute.name());
                    if (value != null) {
                        event.withMetric(attribute.toAmaCode(), value);
                    }
                }
            }
        }
        new StringBuilder().append(event.getEventType()).append(" ")
                .append(event.getAllAttributes().toString()).append(" ")
                .append(event.getAllMetrics().toString());
        // Only records; events are submitted elsewhere, for instance by AmazonScreenStateSink when
        // a screen stops.
        analyticsManager.getEventClient().recordEvent(event);
    }
    
    /**
     * Scans the top-level keys one by one; the result matches checking for the "other_attributes"
     * key directly.
     */
    private static boolean hasOtherAttributes(final JsonObject log) {
        for (final Map.Entry<String, JsonElement> e : log.entrySet()) {
            if (e.getKey().equals("other_attributes")) {
                return true;
            }
        }
        return false;
    }
    
    private static String getEventField(JsonObject log, UxEventKey field) {
        return getString(log, field.key);
    }
    
    enum UxEventKey {
        Screen("page_name"),
        Category("event_category"),
        Action("event_action"),
        Label("label"),
        Value("value"),
        Variable("variable");
        
        public String key;
        
        UxEventKey(final String key) {
            this.key = key;
        }
    }

    @Override
    public final OutputConfiguration configure(final OutputConfiguration element) {
        return element;
    }
}
