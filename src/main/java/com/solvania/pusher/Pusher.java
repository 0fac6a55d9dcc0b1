/*
 * Static entry point of the push library. initialize wires a process-wide PusherClient with
 * preferences, content-provider stores and an API client, and every other method reaches that
 * client through getClient, so initialize must run first in the process. Incoming push bundles
 * that carry a push_id become notifications whose tap starts PusherNotificationIntentService,
 * which calls recordOpenedNotification. That method saves the last push id, queues an opening
 * record in the provider and schedules the upload task. Attribute updates go straight to the API
 * through sendRequest.
 */
package com.solvania.pusher;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.solvania.pusher.api.CustomerApi;
import com.solvania.pusher.api.PostRequest;
import com.solvania.pusher.api.RequestCall;
import com.solvania.pusher.api.RequestCallRunnable;
import com.solvania.pusher.data.BeaconQueue;
import com.solvania.pusher.data.OpenNotificationItem;
import com.solvania.pusher.data.OpenNotificationQueue;
import com.solvania.pusher.data.PusherDatabase;
import com.solvania.pusher.data.PusherProvider;
import com.solvania.pusher.data.UserStore;
import com.talbeza.android.sh_jojo.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Pusher {
    static PusherClient client;

    static synchronized PusherClient getClient() {
        // Throws instead of returning null, so any call made before initialize fails at once with
        // a clear message.
        if (client == null) {
            throw new NullPointerException("pusherClient == null, Pusher is not initialized.");
        }
        return client;
    }

    public static synchronized void initialize(Context context, String serviceName, String apiKey) {
        PusherClient pusherClient = PusherClient.getInstance(context);
        client = pusherClient;
        pusherClient.preferences = PreferenceStore.getInstance(pusherClient.context);
        // apply writes to disk asynchronously, but the in-memory values are already visible to the
        // reads further down.
        pusherClient.preferences.prefs.edit().putString("serviceName", serviceName).putString("apiKey", apiKey).apply();
        // Debug logging follows the debuggable flag of the host application.
        PusherLogger.setDebugEnabled((pusherClient.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        PusherDatabase.ensureCreated(pusherClient.context);
        pusherClient.registrationStore = new UserStore(pusherClient.context);
        pusherClient.beaconStore = new BeaconQueue(pusherClient.context);
        pusherClient.openingStore = new OpenNotificationQueue(pusherClient.context);
        // The uuid is created only on the first run; row id 1 of the user table holds the single
        // record, and every write to UserStore in these files targets that same row.
        if (pusherClient.registrationStore.getUuid() == null) {
            String uuid = UUID.randomUUID().toString();
            UserStore userStore = pusherClient.registrationStore;
            ContentValues values = userStore.getUserValues();
            values.put("uuid", uuid);
            // created_at is milliseconds since the epoch, which does not depend on the calendar's
            // zone.
            values.put("created_at", Long.valueOf(JstCalendar.getJstCalendar().getTimeInMillis()));
            userStore.context.getContentResolver().insert(ContentUris.withAppendedId(userStore.getContentUri(), 1), values);
        }
        pusherClient.apiClient = new CustomerApi(pusherClient.context.getString(R.string.push_tracker_base_url));
        CustomerApi customerApi = pusherClient.apiClient;
        Map attrs = new HashMap(4);
        attrs.put("service", pusherClient.preferences.prefs.getString("serviceName", null));
        attrs.put("api_key", pusherClient.preferences.getApiKey());
        UserStore userStore = pusherClient.registrationStore;
        String key = pusherClient.preferences.getApiKey();
        String uuid = userStore.getUuid();
        // The API key bytes are the AES key and its first 16 bytes the IV, so the key must have an
        // AES key length (16, 24 or 32 bytes) and at least 16 characters for the uuid to be
        // encrypted.
        byte [] encode = CryptoUtils.encryptAes(key.getBytes(), CryptoUtils.deriveKey(key), uuid.getBytes());
        // URL_SAFE replaces + and / with - and _, and NO_WRAP keeps the result on one line, so it
        // fits in a request value.
        attrs.put("uuid", Base64.encodeToString(encode, Base64.URL_SAFE | Base64.NO_WRAP));
        attrs.put("secret", "1");
        customerApi.attributes = attrs;
        // Device registration runs later as a scheduled background task, not inline.
        RegisterTokenService.scheduleTokenRegistration(pusherClient.context);
    }

    public static void sendRequest(Map<String, Object> attributes, PusherResponseHandler handler) {
        CustomerApi customerApi = getClient().apiClient;
        PostRequest post;
        try {
            // Building the request can fail before any network call; the handler then gets the
            // error synchronously and nothing is sent.
            post = customerApi.updateAttributes(attributes);
        } catch (PusherException e) {
            PusherLogger.error(e, "json building error", new Object[0]);
            handler.onError(e);
            return;
        }
        RequestCall call = new RequestCall<>(post, handler, customerApi.executor, customerApi.callbackExecutor);
        // The call is handed to the API client's callback executor instead of running on the
        // caller's thread.
        call.callbackExecutor.execute(new RequestCallRunnable(call));
    }

    public static boolean handlePushMessage(Bundle extras) {
        boolean result = false;
        PusherClient pusherClient = getClient();
        // Only bundles with push_id are handled; any other bundle returns false and shows nothing.
        if (extras.containsKey("push_id")) {
            result = true;
            long tick = System.currentTimeMillis();
            Intent in = new Intent(pusherClient.context, PusherNotificationIntentService.class);
            in.putExtras(extras);
            // The tick, cut to int, as request code keeps each push's pending intent and the
            // extras it carries apart from the others.
            PendingIntent pendingIntent = PendingIntent.getService(pusherClient.context, (int) tick, in, PendingIntent.FLAG_UPDATE_CURRENT);
            // The tick also becomes the notification id, so each push gets its own notification;
            // title fills both the ticker and the heading, and body the text.
            PusherClient.showNotification(pusherClient.context, pendingIntent, (int) tick, extras.getString("title"), extras.getString("title"), extras.getString("body"), tick);
        }
        return result;
    }

    public static void recordOpenedNotification(Bundle extras) {
        PusherClient pusherClient = getClient();
        String pushId = extras.getString("push_id");
        UserStore userStore = pusherClient.registrationStore;
        ContentValues values = userStore.getUserValues();
        // This write happens before the push_id check, so a bundle without push_id stores a null
        // last_push_id.
        values.put("last_push_id", pushId);
        userStore.context.getContentResolver().insert(ContentUris.withAppendedId(userStore.getContentUri(), 1), values);
        if (extras.containsKey("push_id")) {
            try {
                // A push_id that is not an integer ends in the catch below, so nothing is queued
                // or scheduled.
                int pushIdNumber = Integer.parseInt(extras.getString("push_id"));
                String formattedDate = "";
                Calendar now = JstCalendar.getJstCalendar();
                if (now != null) {
                    // MONTH is counted from 0, hence the +1.
                    String month = String.format("%1$02d", now.get(Calendar.MONTH) + 1);
                    String day = String.format("%1$02d", now.get(Calendar.DAY_OF_MONTH));
                    // Each field is zero-padded to two digits, e.g. 7 minutes becomes 07.
                    String hour = String.format("%1$02d", now.get(Calendar.HOUR_OF_DAY));
                    String min = String.format("%1$02d", now.get(Calendar.MINUTE));
                    String sec = String.format("%1$02d", now.get(Calendar.SECOND));
                    // The result is year, month, day, hour, minute and second in UTC+9 with no
                    // separators.
                    formattedDate = String.valueOf(now.get(Calendar.YEAR)) + month + day + hour + min + sec;
                }
                // created_at uses the same instant as the formatted date.
                long timestamp = now.getTimeInMillis();
                Map content = new HashMap(2);
                content.put("push_id", Integer.valueOf(pushIdNumber));
                content.put("date", formattedDate);
                OpenNotificationItem item = new OpenNotificationItem();
                item.content = new JSONObject(content).toString();
                item.createdAt = timestamp;
                OpenNotificationQueue openingStore = pusherClient.openingStore;
                ContentValues openingValues = new ContentValues();
                openingValues.put("content", item.content);
                openingValues.put("created_at", Long.valueOf(item.createdAt));
                ContentResolver contentResolver = openingStore.context.getContentResolver();
                Uri contentUri = PusherDatabase.Tables.Table.OPEN_NOTIFICATION_QUEUES.getContentUri(PusherProvider.getAuthority(openingStore.context));
                contentResolver.insert(contentUri, openingValues);
                // Scheduled after the insert, so the task finds the new row when it runs.
                PusherTrackingNotificationOpeningTask.scheduleOpeningTask(pusherClient.context);
            } catch (NumberFormatException e) {
                PusherLogger.error(e, "push_id cannot parse from extras: %s", extras);
            }
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        boolean result = false;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Only SUCCESS counts as available; any other code is logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            PusherLogger.warn("Google Play Service is not available. result code" + resultCode);
            return result;
        }
        result = true;
        return result;
    }

    public static void setNotificationActivity(Class<?> pusherReceivedActivity) {
        PusherConfig.configure(pusherReceivedActivity);
    }
}
