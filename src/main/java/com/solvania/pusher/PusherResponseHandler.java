/*
 * Turns the raw-string success callback into a map-based one. The final onSuccess parses the body
 * as a JSON object, flattens it with JsonUtils.toMap and passes the map to the abstract overload
 * that subclasses implement.
 */
package com.solvania.pusher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PusherResponseHandler implements PusherCallback {
    @Override
    public final void onSuccess(String jsonBody) {
        Map<String, Object> out = new HashMap<String, Object>();
        try {
            out = new HashMap<String, Object>();
            JSONObject json = new JSONObject(jsonBody);
            if (json != JSONObject.NULL) {
                out = JsonUtils.toMap(json);
            }
        } catch (JSONException e) {
            // A malformed body is only logged, and the subclass still receives an empty map
            // instead of an error callback.
            PusherLogger.exception(e, "Unable to parse json");
        }
        onSuccess(out);
    }

    @Override
    public abstract void onError(PusherException e);
    public abstract void onSuccess(Map<String, Object> data);
}
