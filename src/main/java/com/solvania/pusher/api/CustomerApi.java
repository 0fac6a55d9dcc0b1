/*
 * Builds POST requests for the customer endpoints without sending them. Each public method starts
 * a RequestBuilder from baseUrl plus a fixed path, appends the shared attributes map as query
 * parameters, sets the body and returns a PostRequest for the caller to execute. The class also
 * holds a single background executor and a callbackExecutor that posts work to the Android main
 * thread, so callers have somewhere to run requests and deliver results.
 */
package com.solvania.pusher.api;

import android.os.Handler;
import android.os.Looper;

import com.solvania.pusher.PusherException;
import com.solvania.pusher.PusherLogger;
import com.solvania.pusher.data.BeaconItem;
import com.solvania.pusher.data.OpenNotificationItem;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;

public final class CustomerApi {

    private static final String[] FILTER_KEYS = {"sent_after", "sent_before", "per", "page"};

    public Executor callbackExecutor;
    public ExecutorService executor;

    /**
     * Sent as URL query parameters on every request built here, and null adds none. Values must be
     * non-null, because RequestBuilder calls toString on each one.
     */
    public Map<String, Object> attributes;

    public CustomerApi(String baseUrl) {
        // By default there is one worker thread from PusherThreadFactory, so submitted requests
        // run one at a time in submission order.
        this(baseUrl, Executors.newSingleThreadExecutor(PusherThreadFactory.INSTANCE));
    }

    private CustomerApi(String baseUrl, ExecutorService executor) {
        this.baseUrl = baseUrl;
        this.executor = executor;
        this.callbackExecutor = new Executor() {
            // The Handler is bound to the main Looper, so each command given to callbackExecutor
            // runs later on the UI thread, not on the calling thread.
            private Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    public PostRequest registerDevice(String deviceToken) throws PusherException {
        if (deviceToken == null) throw new PusherException("token == null");

        try {
            RequestBuilder builder = RequestBuilder.create(buildUrl("api/v2/customers"))
                    .addQueryParams(attributes)
                    .addField("device_type", "2")
                    .addField("device_token", deviceToken);
            // Clearing attributes makes build() emit only the two fields with no "attributes"
            // array, so the body is a JSON object such as
            // {"device_type":"2","device_token":"abc"}.
            builder.attributes = null;
            return builder.build();
        } catch (JSONException e) {
            PusherLogger.exception(e, "json building error");
            throw new PusherException(e);
        }
    }

    public PostRequest updateAttributes(Map<String, Object> attributes) throws PusherException {
        try {
            RequestBuilder builder = RequestBuilder.create(buildUrl("api/v2/customers/update_attributes"))
                    .addQueryParams(this.attributes);
            // The argument goes into the JSON body as an "attributes" array of key/value objects,
            // while this.attributes stays in the query string. A null or empty argument leaves the
            // array out.
            builder.attributes = attributes;
            return builder.build();
        } catch (JSONException e) {
            PusherLogger.exception(e, "json building error");
            throw new PusherException(e);
        }
    }

    public PostRequest trackBeacon(BeaconItem item) throws PusherException {
        try {
            RequestBuilder builder = RequestBuilder.create(buildUrl("api/v2/customers/beacon"))
                    .addQueryParams(attributes);
            // A non-null rawBody skips JSON building in build(), so the beacon content is posted
            // exactly as stored.
            builder.rawBody = item.content;
            return builder.build();
        } catch (JSONException e) {
            PusherLogger.exception(e, "json building error");
            throw new PusherException(e);
        }
    }


    public PostRequest trackOpenNotification(OpenNotificationItem item) throws PusherException {
        try {
            RequestBuilder builder = RequestBuilder.create(buildUrl("api/v2/customers/open_notification"))
                    .addQueryParams(attributes);
            // As in trackBeacon, the stored content becomes the body verbatim.
            builder.rawBody = item.content;
            return builder.build();
        } catch (JSONException e) {
            PusherLogger.exception(e, "json building error");
            throw new PusherException(e);
        }
    }

    private String buildUrl(String path) {
        // This is plain concatenation, so baseUrl must end with "/" for paths such as
        // "api/v2/customers" to join correctly.
        return baseUrl + path;
    }

    private final String baseUrl;

    enum PusherThreadFactory implements ThreadFactory {
        INSTANCE;

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Pusher");
            // Request threads are named "Pusher" and run at the lowest thread priority.
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }

}
