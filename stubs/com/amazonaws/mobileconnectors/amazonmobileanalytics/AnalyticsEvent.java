// Stand-in for Amazon Mobile Analytics' AnalyticsEvent (the SDK is not served): an event type with
// string attributes and numeric metrics.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The with-methods add to this same event and return it, while the getters hand out copies rather
 * than the stored maps.
 */
public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final Map<String, Double> metrics = new HashMap<String, Double>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public AnalyticsEvent withMetric(String name, Double value) {
        metrics.put(name, value);
        return this;
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String, String> getAllAttributes() {
        return new HashMap<String, String>(attributes);
    }

    public Map<String, Double> getAllMetrics() {
        return new HashMap<String, Double>(metrics);
    }
}
