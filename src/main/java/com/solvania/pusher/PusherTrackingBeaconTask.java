/*
 * Uploads queued beacon records in a GcmNetworkManager one-off task. onInitializeTasks, which the
 * manager calls after its scheduled tasks were cleared, reschedules the task only if the queue
 * still has rows. Each run sends the items one by one, removes sent and non-retryable ones, and
 * asks to be rescheduled while any remain.
 */
package com.solvania.pusher;

import com.solvania.pusher.api.CustomerApi;
import com.solvania.pusher.data.BeaconItem;
import com.solvania.pusher.data.BeaconQueue;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

public class PusherTrackingBeaconTask extends GcmTaskService {
    @Override
    public final void onInitializeTasks() {
        try {
            BeaconQueue queue = new BeaconQueue(this);
            if (queue.count() > 0) {
                // Runs within 0 to 60 seconds once a network is connected, survives a reboot, and
                // replaces any pending task with the same tag instead of adding a second one.
                OneoffTask task = new OneoffTask.Builder()
                        .setService(PusherTrackingBeaconTask.class)
                        .setTag("PusherTrackingBeaconTask")
                        .setExecutionWindow(0L, 60L)
                        .setPersisted(true)
                        .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                        .setRequiresCharging(false)
                        .setUpdateCurrent(true)
                        .build();
                GcmNetworkManager.getInstance(getApplicationContext()).schedule(task);
                PusherLogger.debug("schedule tracking beacon task", new Object[0]);
            }
        } catch (Exception e) {
            // Errors here are only logged, so initialization continues whatever the queue read
            // does.
            PusherLogger.error(e, "error in initialization", new Object[0]);
        }
    }

    @Override
    public final int onRunTask(TaskParams params) {
        PusherLogger.debug("start tracking beacon", new Object[0]);
        // Requires Pusher.initialize to have run in this process; otherwise getClient throws.
        PusherClient client = Pusher.getClient();
        return sendQueuedBeacons(client.apiClient, new BeaconQueue(this));
    }

    private static int sendQueuedBeacons(CustomerApi apiClient, BeaconQueue beaconStore) {
        for (BeaconItem item : beaconStore.getAll()) {
            try {
                apiClient.trackBeacon(item).execute();
                beaconStore.remove(item);
            } catch (PusherException e) {
                PusherLogger.error(e, "error in sending beacon", new Object[0]);
                // Non-retryable failures are removed; any other failure leaves the item queued for
                // the next run.
                if (e.status.isNotRetryable()) {
                    PusherLogger.warn("id %d is cannot retryable. try to delete it.", item.id);
                    beaconStore.remove(item);
                }
            }
        }
        if (beaconStore.count() > 0) {
            PusherLogger.debug("reschedule tracking beacon", new Object[0]);
            // In GcmNetworkManager 1 is RESULT_RESCHEDULE and 0 is RESULT_SUCCESS, so items kept
            // for retry bring the task back.
            return 1;
        }
        PusherLogger.debug("finish tracking beacon", new Object[0]);
        return 0;
    }
}
