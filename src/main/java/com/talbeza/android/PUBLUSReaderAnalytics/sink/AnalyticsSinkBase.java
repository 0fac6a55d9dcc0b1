package com.talbeza.android.PUBLUSReaderAnalytics.sink;

import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants;
import com.cookpad.puree.b.c;
import com.google.gson.i;
import com.google.gson.k;

import java.util.Map;

/**
 * Shared JSON lookups for the sinks. A missing key gives null, and only getString and getDouble
 * also accept a null object.
 */
public abstract class AnalyticsSinkBase extends c {
    // true if the log has a key other than the known attributes
    static boolean hasCustomDimensions(final k log) {
        for (final Map.Entry<String, i> stringJsonElementEntry : log.a.entrySet()) {
            final String key = stringJsonElementEntry.getKey();
            // Every key not excluded here and unknown to GAConstants.Attribute makes this true, so
            // it does not look for "custom_dimensions" by name.
            if (!key.equals("other_attributes") &&
                    !key.equals("event_time") &&
                    !key.equals("user_tracking_id") &&
                    GAConstants.Attribute.get(key) == null) {
                return true;
            }
        }
        return false;
    }
    
    static String getAttributeString(final k jsonObject, final GAConstants.Attribute attribute) {
        return getString(jsonObject, attribute.key);
    }
    
    /**
     * Null for a null object or a missing key; otherwise the value is read as a string.
     */
    static String getString(final k jsonObject, final String key) {
        if (jsonObject == null || !jsonObject.a(key)) {
            return null;
        }
        return jsonObject.b(key).b();
    }
    
    static Double getDouble(final k jsonObject, final String key) {
        if (jsonObject == null || !jsonObject.a(key)) {
            return null;
        }
        return jsonObject.b(key).c();
    }
    
    /**
     * jsonObject must be non-null here, unlike in getString.
     */
    static Long getAttributeLong(final k jsonObject, final GAConstants.Attribute attribute) {
        if(!jsonObject.a(attribute.key)) {
            return null;
        }
        else {
            return jsonObject.b(attribute.key).d();
        }
    }

    /**
     * jsonObject must be non-null. Returns null when the key is absent.
     */
    static k getSubObject(final k jsonObject, final String key) {
        if(!jsonObject.a(key)) {
            return null;
        }
        else {
            return jsonObject.b(key).g();
        }
    }
    
    /**
     * Both keys are needed. This routes a log to the timing path in the Google sink and the viewer
     * path in the Amazon sink.
     */
    static boolean hasVariableAndValue(final k jsonObject) {
        return jsonObject.a(GAConstants.Attribute.Variable.key) && jsonObject.a(GAConstants.Attribute.Value.key);
    }
    
}
