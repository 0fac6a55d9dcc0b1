/*
 * Checks that logs sent through ReaderAnalytics reach both trackers registered in setUp. Google
 * Analytics hits are read back from the library's dry-run log messages by waitForHit, and Amazon
 * events are read from the event client's recorded list. Each test first counts the recorded
 * events and indexes from that count, so its assertions see only the events it added. setUp also
 * clears content info, so each test starts with viewer events refused until it calls
 * setContentInfo.
 */
package com.talbeza.android.PUBLUSReaderAnalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.talbeza.android.PUBLUSReaderAnalytics.log.CustomVelocityLog;
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog;
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.sh_jojo.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Logs sent through ReaderAnalytics, routed by Puree to the Google Analytics sinks (the real
 * library in dry run, whose log shows each hit it would send) and the Amazon sinks (stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderAnalyticsTest {
    /**
     * Kept so tests can read the event client's recorded events after each send.
     */
    private MobileAnalyticsManager amazon;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReaderAnalytics.initialize(app);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
        // In dry run the tracker logs each hit under the GAv4 tag instead of sending it, and
        // waitForHit depends on those log lines.
        analytics.setDryRun(true);
        ReaderAnalytics.setTracker(analytics.newTracker(app.getString(R.string.ga_trackingId)));
        amazon = MobileAnalyticsManager.getOrCreateInstance(app, app.getString(R.string.ama_app_id), app.getString(R.string.ama_cognito_identity_pool_id));
        // setTracker is called once with the Google tracker and once with the Amazon manager, and
        // the tests expect every send to reach both.
        ReaderAnalytics.setTracker(amazon);
        // Without this, content info set by an earlier test would let viewer events through, and
        // the first assertion of viewerEventsAreSentOnlyAfterSetContentInfo would fail.
        ReaderAnalytics.clearContentInfo();
    }

    @Test
    public void screenAndEventLogsReachEachOfTheirSinks() throws Exception {
        // Baseline count, so the new screen event is at index before and the event log at before +
        // 1.
        int before = amazon.getEventClient().getRecordedEvents().size();
        ReaderAnalytics.send(ScreenLog.start("top"));
        ReaderAnalytics.send(new EventLog.Builder().setScreenName("top").setCategory("store").setAction("tap")
                .setLabel("banner").setValue(3L)
                .setCustomDimensions(Collections.singletonMap(GAConstants.CustomDimension.ContentId, "77")).build());

        waitForHit("t=screenview", "cd=top");
        // The ContentId custom dimension shows up in the hit as cd3, and the Long value 3L as
        // ev=3.
        waitForHit("t=event", "ec=store", "ea=tap", "el=banner", "ev=3", "cd3=77");

        List<AnalyticsEvent> events = amazon.getEventClient().getRecordedEvents();
        // Exactly two events were added, in the order they were sent.
        assertEquals(before + 2, events.size());
        Map<String, String> screen = events.get(before).getAllAttributes();
        assertEquals("UxEvent", events.get(before).getEventType());
        assertEquals("画面の開始", screen.get("event_action"));
        assertEquals("top", screen.get("page_name"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), screen.get("app_name"));
        Map<String, String> event = events.get(before + 1).getAllAttributes();
        assertEquals("store", event.get("event_category"));
        assertEquals("tap", event.get("event_action"));
        assertEquals("banner", event.get("label"));
        // Amazon attributes are strings, so the Long value 3L is checked as "3".
        assertEquals("3", event.get("value"));
        assertEquals("77", event.get("content_id"));
    }

    @Test
    public void viewerEventsAreSentOnlyAfterSetContentInfo() throws Exception {
        int before = amazon.getEventClient().getRecordedEvents().size();
        EventLog tap = new EventLog.Builder().setScreenName("viewer").setCategory("ビューアー").setAction("タップ").build();
        // With no content info, sendViewerEvent returns false and records nothing, as the
        // unchanged count on the next line shows.
        assertFalse(ReaderAnalytics.sendViewerEvent(tap));
        assertEquals(before, amazon.getEventClient().getRecordedEvents().size());

        ReaderAnalytics.setContentInfo(12L, 3, "books.example.test");
        // Even with content info set, an event in category "store" is refused; only the "ビューアー"
        // tap below is accepted.
        assertFalse(ReaderAnalytics.sendViewerEvent(new EventLog.Builder().setScreenName("viewer").setCategory("store").build()));
        assertTrue(ReaderAnalytics.sendViewerEvent(tap));

        List<AnalyticsEvent> events = amazon.getEventClient().getRecordedEvents();
        assertEquals(before + 1, events.size());
        Map<String, String> viewer = events.get(before).getAllAttributes();
        assertEquals("タップ", viewer.get("event_action"));
        // The id, version and domain given to setContentInfo are copied into every accepted viewer
        // event as content_id, version and url_domain.
        assertEquals("12", viewer.get("content_id"));
        assertEquals("3", viewer.get("version"));
        assertEquals("books.example.test", viewer.get("url_domain"));
    }

    @Test
    public void pageTimeLogTakesTheTimingAndViewerPaths() throws Exception {
        ReaderAnalytics.setContentInfo(12L, 3, "books.example.test");
        int before = amazon.getEventClient().getRecordedEvents().size();
        Map<GAConstants.OtherAttribute, String> other = new HashMap<>();
        other.put(GAConstants.OtherAttribute.PositionX1, "12.5");
        // A CustomVelocityLog with variable "page", label "4" and value 1500 becomes a timing hit:
        // utv=page, utl=4, utt=1500.
        EventLog.Builder pageTime = new CustomVelocityLog.Builder().setScreenName("viewer").setCategory("ビューアー")
                .setVariable("page").setLabel("4").setValue(1500L);
        pageTime.setOtherAttributes(other);
        assertTrue(ReaderAnalytics.sendViewerEvent(pageTime.build()));

        // cd3=12 and cd4=3 come from the content id and version set at the start of the test.
        waitForHit("t=timing", "utv=page", "utl=4", "utt=1500", "cd3=12", "cd4=3");
        AnalyticsEvent viewer = amazon.getEventClient().getRecordedEvents().get(before);
        assertEquals("page", viewer.getAllAttributes().get("event_action"));
        // The label "4" lands in content_page_no_from and the value 1500 becomes the metric
        // time_on_page.
        assertEquals("4", viewer.getAllAttributes().get("content_page_no_from"));
        assertEquals(Double.valueOf(1500), viewer.getAllMetrics().get("time_on_page"));
        // The PositionX1 string "12.5" is stored as the numeric metric position_x1 = 12.5.
        assertEquals(Double.valueOf(12.5), viewer.getAllMetrics().get("position_x1"));
    }

    @Test
    public void pageViewStatsAreSentForContentPagesOnly() throws Exception {
        ReaderAnalytics.setContentInfo(12L, 3, "books.example.test");
        int before = amazon.getEventClient().getRecordedEvents().size();
        PageView.PageAnalyticsListener listener =
                ReaderAnalytics.getPageAnalyticsListener(new PageView(RuntimeEnvironment.getApplication()), "Title", false, 1);

        // With Integer.MIN_VALUE as the first page, nothing is recorded, as the next line checks.
        listener.onPageStatsReported(Integer.MIN_VALUE, 4, 900);
        assertEquals(before, amazon.getEventClient().getRecordedEvents().size());
        // Integer.MIN_VALUE as the second page is still sent; it is reported as -1 in both cd5 and
        // content_page_no_to.
        listener.onPageStatsReported(3, Integer.MIN_VALUE, 1500);

        // cd7 carries the title "Title" given to getPageAnalyticsListener.
        waitForHit("t=timing", "utl=3", "utt=1500", "cd5=-1", "cd7=Title");
        AnalyticsEvent stats = amazon.getEventClient().getRecordedEvents().get(before);
        assertEquals("3", stats.getAllAttributes().get("content_page_no_from"));
        assertEquals("-1", stats.getAllAttributes().get("content_page_no_to"));
        assertEquals(Double.valueOf(1500), stats.getAllMetrics().get("time_on_page"));
    }

    /** Waits for Google Analytics' dry-run log of a hit that holds every given parameter. */
    private static void waitForHit(String... params) throws Exception {
        // Polls for up to 10 seconds, because the hit can be logged after send has returned.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                if (item.msg.startsWith("Dry run enabled. Would have sent hit: ")) {
                    // 38 is the length of the "Dry run enabled. Would have sent hit: " prefix. The
                    // rest is split on ", " into key=value items, so each param must equal a whole
                    // item, in any order.
                    List<String> hit = java.util.Arrays.asList(item.msg.substring(38).split(", "));
                    if (hit.containsAll(java.util.Arrays.asList(params))) {
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        // The failure message lists every GAv4 log line, so a hit with a wrong value can be seen.
        throw new AssertionError("no hit with " + java.util.Arrays.toString(params) + " in " + ShadowLog.getLogsForTag("GAv4"));
    }
}
