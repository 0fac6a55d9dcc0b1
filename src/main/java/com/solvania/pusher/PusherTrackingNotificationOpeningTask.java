/*
 * Uploads queued notification-opening records in a GcmNetworkManager one-off task.
 * recordOpenedNotification queues a row and calls scheduleOpeningTask, while onInitializeTasks
 * reschedules after the manager has cleared its tasks if rows remain. Each run sends every row,
 * deletes those sent or rejected as non-retryable, and asks to be rescheduled while any are left.
 */
package com.solvania.pusher;

import android.content.Context;

import com.solvania.pusher.api.CustomerApi;
import com.solvania.pusher.data.OpenNotificationItem;
import com.solvania.pusher.data.OpenNotificationQueue;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

public class PusherTrackingNotificationOpeningTask extends GcmTaskService {
    public static void scheduleOpeningTask(Context context) {
        // The fixed tag with setUpdateCurrent keeps a single pending task however often
        // notifications are opened; it runs within 60 seconds of a connection and survives a
        // reboot.
        OneoffTask task = new OneoffTask.Builder()
                .setService(PusherTrackingNotificationOpeningTask.class)
                .setTag("PusherTrackingNotificationOpeningTask")
                .setExecutionWindow(0L, 60L)
                .setPersisted(true)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .setUpdateCurrent(true)
                .build();
        GcmNetworkManager.getInstance(context.getApplicationContext()).schedule(task);
        PusherLogger.debug("schedule tracking notification opening task", new Object[0]);
    }

    @Override
    public final void onInitializeTasks() {
        try {
            OpenNotificationQueue openingStore = new OpenNotificationQueue(this);
            if (openingStore.count() > 0) {
                scheduleOpeningTask(this);
            }
        } catch (Exception e) {
            PusherLogger.error(e, "error in initialization", new Object[0]);
        }
    }

    @Override
    public final int onRunTask(TaskParams params) {
        PusherLogger.debug("start tracking notification opening task", new Object[0]);
        // Needs Pusher.initialize to have run in this process, or getClient throws.
        PusherClient client = Pusher.getClient();
        return sendQueuedOpenings(client.apiClient, new OpenNotificationQueue(this));
    }

    private static int sendQueuedOpenings(CustomerApi apiClient, OpenNotificationQueue openingStore) {
        for (OpenNotificationItem item : openingStore.getAll()) {
            try {
                apiClient.trackOpenNotification(item).execute();
                // A row is removed only after execute returns without a PusherException.
                openingStore.remove(item);
            } catch (PusherException e) {
                PusherLogger.error(e, "error in sending opening", new Object[0]);
                // Status 400, 401, 403 or 404 drops the row; any other error keeps it for the next
                // run.
                if (e.status.isNotRetryable()) {
                    PusherLogger.warn("id %d is cannot retryable. try to delete it.", item.id);
                    openingStore.remove(item);
                }
            }
        }
        if (openingStore.count() > 0) {
            PusherLogger.debug("reschedule sending opening", new Object[0]);
            // RESULT_RESCHEDULE while rows remain, RESULT_SUCCESS once the queue is empty.
            return 1;
        }
        PusherLogger.debug("finish sending opening", new Object[0]);
        return 0;
    }
}
