/*
 * Collects the parts of one POST: query parameters on the URL, top-level form fields and an
 * attributes map. build() turns them into a PostRequest whose body is either rawBody verbatim or a
 * JSON object made from those fields. Package callers set rawBody and attributes directly on the
 * builder.
 */
package com.solvania.pusher.api;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RequestBuilder {
    String rawBody;
    private final Uri.Builder urlBuilder;
    private final Map<String, Object> formFields;

    Map<String, Object> attributes;

    private RequestBuilder(String url) {
        if (url == null) throw new NullPointerException("url == null");
        urlBuilder = Uri.parse(url).buildUpon();
        formFields = new HashMap<String, Object>();
        // Starts empty, so a builder whose attributes are never set adds no "attributes" array.
        attributes = new HashMap<String, Object>();
    }

    public static RequestBuilder create(String url) {
        return new RequestBuilder(url);
    }

    public RequestBuilder addField(String k, Object v) {
        // A repeated key replaces the earlier value.
        formFields.put(k, v);
        return this;
    }

    public RequestBuilder addQueryParams(Map<String, Object> params) {
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Uri.Builder encodes each value's toString, and a repeated key is appended again
                // rather than replaced.
                urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
            }
        }
        return this;
    }

    public PostRequest build() throws JSONException {
        String postData;
        // A raw body, when set, replaces the JSON built from fields and attributes
        if (rawBody != null) {
            postData = rawBody;
        } else {
            JSONObject body = new JSONObject(formFields);
            if (attributes != null && !attributes.isEmpty()) {
                body.put("attributes", buildAttributesArray(attributes));
            }
            postData = body.toString();
        }

        return new PostRequest(urlBuilder.toString(), postData);
    }

    /**
     * For example, {"plan": 3} becomes [{"key":"plan","value":"3"}]. Every value is sent as a
     * string, so values must be non-null.
     */
    private static JSONArray buildAttributesArray(Map<String, Object> attrs) throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("key", entry.getKey());
            item.put("value", entry.getValue().toString());
            array.put(item);
        }
        return array;
    }

}
