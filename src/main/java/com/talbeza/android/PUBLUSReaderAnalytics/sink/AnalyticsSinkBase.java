/*
 * Shared base for the unbuffered sinks. It gives each sink a type taken from its class name and
 * provides static helpers that read optional values from a serialized log's JSON. The readers
 * return null for missing keys, so emit code can test each field before attaching it.
 */
package com.talbeza.android.PUBLUSReaderAnalytics.sink;

import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants;
import com.cookpad.puree.outputs.PureeOutput;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public abstract class AnalyticsSinkBase extends PureeOutput {
    @Override
    public String type() {
        // For example "GoogleUxEventSink"; two instances of the same sink class report the same
        // type.
        return getClass().getSimpleName();
    }

    // true if the log has a key other than the known attributes
    static boolean hasCustomDimensions(final JsonObject log) {
        // The keys other_attributes, event_time and user_tracking_id are excluded explicitly; any
        // other key for which GAConstants.Attribute.get returns null makes this true, and an empty
        // log gives false.
        for (final Map.Entry<String, JsonElement> stringJsonElementEntry : log.entrySet()) {
            final String key = stringJsonElementEntry.getKey();
            if (!key.equals("other_attributes") &&
                    !key.equals("event_time") &&
                    !key.equals("user_tracking_id") &&
                    GAConstants.Attribute.get(key) == null) {
                return true;
            }
        }
        return false;
    }
    
    static String getAttributeString(final JsonObject jsonObject, final GAConstants.Attribute attribute) {
        return getString(jsonObject, attribute.key);
    }
    
    /**
     * Returns null for both a null object and a missing key, so it can take getSubObject's result
     * directly; a nested object value makes getAsString throw.
     */
    static String getString(final JsonObject jsonObject, final String key) {
        if (jsonObject == null || !jsonObject.has(key)) {
            return null;
        }
        return jsonObject.get(key).getAsString();
    }
    
    static Double getDouble(final JsonObject jsonObject, final String key) {
        if (jsonObject == null || !jsonObject.has(key)) {
            return null;
        }
        return jsonObject.get(key).getAsDouble();
    }
    
    /**
     * Unlike getString, jsonObject must not be null.
     */
    static Long getAttributeLong(final JsonObject jsonObject, final GAConstants.Attribute attribute) {
        if(!jsonObject.has(attribute.key)) {
            return null;
        }
        else {
            return jsonObject.get(attribute.key).getAsLong();
        }
    }

    /**
     * Null when the key is missing; a present value that is not an object makes getAsJsonObject
     * throw.
     */
    static JsonObject getSubObject(final JsonObject jsonObject, final String key) {
        if(!jsonObject.has(key)) {
            return null;
        }
        else {
            return jsonObject.get(key).getAsJsonObject();
        }
    }
    
    /**
     * Both keys must be present; their values are not checked.
     */
    static boolean hasVariableAndValue(final JsonObject jsonObject) {
        return jsonObject.has(GAConstants.Attribute.Variable.key) && jsonObject.has(GAConstants.Attribute.Value.key);
    }
    
}
