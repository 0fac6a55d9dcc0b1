/*
 * Robolectric tests of the push tracker client. A JDK HttpServer listens on the host and port of
 * the base-URL resource and passes requests to a PushTrackerHandler, which records what the client
 * posts. setUp resets the per-process singletons, starts the server and initializes Pusher, in
 * that order, so each test starts with a new user. The tests cover user creation, token
 * registration, notification display and tap tracking, queueing while the server is down, and a
 * request whose answer arrives on the main thread. waitFor polls because the client posts from its
 * own threads.
 */
package com.solvania.pusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solvania.pusher.data.OpenNotificationQueue;
import com.solvania.pusher.data.UserStore;
import com.solvania.pushtracker.PushTrackerHandler;
import com.sun.net.httpserver.HttpServer;
import com.talbeza.android.sh_jojo.R;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push tracker client's jobs, against the stand-in tracker server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PusherTest {
    private Application app;
    private HttpServer server;
    /**
     * The one handler object is kept across server restarts within a test, so the customers it
     * recorded outlive them.
     */
    private PushTrackerHandler tracker;

    @Before
    public void setUp() throws Exception {
        // Pusher keeps one client per process; each test has a new application.
        for (Class<?> cls : new Class<?>[]{PusherClient.class, PreferenceStore.class}) {
            // Nulls the static instance field of each class so that initialize builds a new client
            // bound to this test's application; getDeclaredField throws if the field is not there.
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        tracker = new PushTrackerHandler();
        setUpServer();
        Pusher.initialize(app, app.getString(R.string.push_tracker_service_name), app.getString(R.string.push_tracker_api_connection_key));
    }

    private void setUpServer() throws Exception {
        Uri base = Uri.parse(app.getString(R.string.push_tracker_base_url));
        // Binding to the host and port taken from the base URL makes the client's requests reach
        // this server; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(PushTrackerHandler.CONTEXT, tracker);
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for exchanges in progress, which frees the port
        // for the next setUp.
        server.stop(0);
    }

    @Test
    public void initializeCreatesTheUserWithAUuidAndKeepsIt() throws Exception {
        String uuid = new UserStore(app).getUuid();
        assertNotNull(uuid);
        // 36 characters is the length of a UUID in its hyphenated text form.
        assertEquals(36, uuid.length());
        // Clearing the client lets initialize run again with another service name; the stored UUID
        // must survive that second run.
        Pusher.client = null;
        Pusher.initialize(app, "again", app.getString(R.string.push_tracker_api_connection_key));
        assertEquals(uuid, new UserStore(app).getUuid());
    }

    @Test
    public void tokenRegistrationPostsTheDeviceTokenAndStoresIt() throws Exception {
        final UserStore users = new UserStore(app);
        // Registration runs as a scheduled task that posts from another thread, so both the
        // server's record and the local store are polled.
        runScheduledTask(RegisterTokenService.class);
        final String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> tracker.customer(users.getUuid()) != null && token.equals(tracker.customer(users.getUuid()).deviceToken));
        waitFor(() -> token.equals(users.getUserValues().getAsString("device_token")));
    }

    @Test
    public void pushMessageShowsANotificationWhoseTapRecordsAndPostsTheOpening() throws Exception {
        Pusher.setNotificationActivity(Activity.class);
        Bundle message = new Bundle();
        message.putString("push_id", "42");
        message.putString("title", "New volume");
        message.putString("body", "Volume 3 is out");
        // An empty bundle is refused with false, while the message with a push id, title and body
        // returns true.
        assertFalse(Pusher.handlePushMessage(new Bundle()));
        assertTrue(Pusher.handlePushMessage(message));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New volume", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Volume 3 is out", notification.extras.getString(Notification.EXTRA_TEXT));

        // The tap: the notification's intent reaches the intent service.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Clears the services started so far, so that later lookups see only those started from
        // here on.
        shadowOf(app).clearStartedServices();
        PusherNotificationIntentService service = Robolectric.buildService(PusherNotificationIntentService.class, tap).create().get();
        // onHandleIntent is called directly on the test thread, so its effects can be checked
        // right after it returns.
        service.onHandleIntent(tap);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("push_id"));
        final UserStore users = new UserStore(app);
        // The tap stores the push id as last_push_id and puts one opening in the queue for later
        // upload.
        assertEquals("42", users.getUserValues().getAsString("last_push_id"));
        final OpenNotificationQueue queue = new OpenNotificationQueue(app);
        assertEquals(1, queue.count());

        runScheduledTask(PusherTrackingNotificationOpeningTask.class);
        waitFor(() -> queue.count() == 0);
        PushTrackerHandler.Customer customer = tracker.customer(users.getUuid());
        assertEquals(1, customer.openedNotifications.size());
        // The tracker gets push_id as a JSON number, although the message carried it as the string
        // "42".
        assertTrue(customer.openedNotifications.get(0).contains("\"push_id\":42"));
    }

    @Test
    public void openingStaysQueuedWhileTheTrackerIsUnreachable() throws Exception {
        Bundle opened = new Bundle();
        opened.putString("push_id", "7");
        Pusher.recordOpenedNotification(opened);
        OpenNotificationQueue queue = new OpenNotificationQueue(app);
        PusherTrackingNotificationOpeningTask task = Robolectric.buildService(PusherTrackingNotificationOpeningTask.class).create().get();

        server.stop(0);
        // With the server down, onRunTask returns 1 (GcmNetworkManager.RESULT_RESCHEDULE) and
        // keeps the entry; once the server is back it returns 0 (RESULT_SUCCESS) and empties the
        // queue.
        assertEquals(1, task.onRunTask(new TaskParams("PusherTrackingNotificationOpeningTask")));
        assertEquals(1, queue.count());

        setUpServer();
        assertEquals(0, task.onRunTask(new TaskParams("PusherTrackingNotificationOpeningTask")));
        assertEquals(0, queue.count());
    }

    @Test
    public void attributeRequestRunsOffTheMainThreadAndAnswersOnIt() throws Exception {
        final AtomicReference<Map<String, Object>> answer = new AtomicReference<>();
        // isReceivePush is sent as the integer 1 and is expected back as the string "1", both in
        // the tracker's record and in the answer.
        Pusher.sendRequest(new java.util.HashMap<String, Object>(Map.of("isReceivePush", 1)), new PusherResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                answer.set(data);
            }

            @Override
            public void onError(PusherException e) {
                throw new AssertionError(e);
            }
        });
        // The main looper is not run here: the request must reach the server from the client's own thread.
        final String uuid = new UserStore(app).getUuid();
        waitFor(() -> tracker.customer(uuid) != null && "1".equals(tracker.customer(uuid).attributes.get("isReceivePush")));
        waitFor(() -> {
            // Each poll runs the main looper's pending work so that onSuccess, handed to the main
            // thread, gets the chance to run.
            shadowOf(Looper.getMainLooper()).idle();
            return answer.get() != null;
        });
        assertEquals("1", answer.get().get("isReceivePush"));
    }

    /** Runs the task the GCM network manager stand-in was asked to schedule, as its service. */
    private void runScheduledTask(Class<? extends GcmTaskService> taskService) {
        Intent intent;
        // Takes started services off the list until one belongs to the requested task class; the
        // others are dropped, and running out of services fails the test with the class name.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no task scheduled for " + taskService.getSimpleName(), intent);
        } while (!taskService.getName().equals(intent.getComponent().getClassName()));
        assertEquals(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK, intent.getAction());
        // Delivers the execute-task intent to a newly created service through startCommand, which
        // makes the task run.
        Robolectric.buildService(taskService, intent).create().startCommand(0, 1);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails with "timed out" once ten seconds have passed without the
        // condition holding.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
