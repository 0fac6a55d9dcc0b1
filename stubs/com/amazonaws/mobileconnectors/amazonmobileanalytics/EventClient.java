// Stand-in for Amazon Mobile Analytics' EventClient (the SDK is not served; a plain stand-in):
// creates events and keeps the recorded ones in memory, in order; submitEvents has no endpoint to
// send them to. getRecordedEvents is the stand-in's own: what was recorded, for a look from outside.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventClient {
    private final List<AnalyticsEvent> recorded = Collections.synchronizedList(new ArrayList<AnalyticsEvent>());
    EventClient() {
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public void recordEvent(AnalyticsEvent event) {
        recorded.add(event);
    }

    public void submitEvents() {
    }

    public List<AnalyticsEvent> getRecordedEvents() {
        return new ArrayList<AnalyticsEvent>(recorded);
    }
}
