/*
 * Sends the Firebase device token to the server in a GcmNetworkManager one-off task and records it
 * locally on success. Scheduling comes from Pusher.initialize, from token refreshes and from
 * onInitializeTasks, which reschedules here without checking anything. A run returns success,
 * reschedule or failure depending on Play services, the token and the server's answer.
 */
package com.solvania.pusher;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.solvania.pusher.api.CustomerApi;
import com.solvania.pusher.data.UserStore;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.google.firebase.iid.FirebaseInstanceId;

public class RegisterTokenService extends GcmTaskService {
    public static void scheduleTokenRegistration(Context context) {
        try {
            // Runs up to 180 seconds after a connection is available; the fixed tag with
            // setUpdateCurrent keeps only one pending registration.
            OneoffTask task = new OneoffTask.Builder()
                    .setService(RegisterTokenService.class)
                    .setTag("RegisterTokenService")
                    .setExecutionWindow(0L, 180L)
                    .setPersisted(true)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setRequiresCharging(false)
                    .setUpdateCurrent(true)
                    .build();
            GcmNetworkManager.getInstance(context.getApplicationContext()).schedule(task);
            PusherLogger.debug("scheduled sending token task", new Object[0]);
        } catch (Exception e) {
            PusherLogger.error(e, "error in scheduling", new Object[0]);
        }
    }

    @Override
    public final void onInitializeTasks() {
        PusherLogger.debug("onInitialize sending token task", new Object[0]);
        scheduleTokenRegistration(this);
    }

    @Override
    public final int onRunTask(TaskParams params) {
        PusherLogger.debug("start sending token task", new Object[0]);
        if (!Pusher.isPlayServicesAvailable(this)) {
            PusherLogger.warn("play services are unavailable");
            // 2 is RESULT_FAILURE: the task ends without retry when Play services are missing or,
            // below, when the token lookup throws.
            return 2;
        }

        String token;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            PusherLogger.error(e, "error in fetch token");
            return 2;
        }
        PusherLogger.debug("token = %s", token);
        // A null or empty token returns 1, RESULT_RESCHEDULE, so the lookup is tried again later.
        if (TextUtils.isEmpty(token)) {
            PusherLogger.warn("token is empty");
            return 1;
        }

        CustomerApi apiClient = Pusher.getClient().apiClient;
        try {
            apiClient.registerDevice(token).execute();
        } catch (PusherException e) {
            PusherLogger.error(e, "error in post token");
            // Statuses 400, 401, 403 and 404 give up; any other error, including one with no
            // status, reschedules.
            if (e.status.isNotRetryable()) {
                PusherLogger.warn("error is cannot retryable. marked as failure.");
                return 2;
            }
            PusherLogger.debug("reschedule sending token task", new Object[0]);
            return 1;
        }
        UserStore userStore = Pusher.getClient().registrationStore;
        ContentValues values = userStore.getUserValues();
        // The token is stored in user row 1 only after the server accepted it.
        values.put("device_token", token);
        userStore.context.getContentResolver().insert(ContentUris.withAppendedId(userStore.getContentUri(), 1), values);
        return 0;
    }
}
