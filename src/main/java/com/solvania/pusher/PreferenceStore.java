package com.solvania.pusher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings (service name and API key), kept in a private preferences file.
 */
public final class PreferenceStore {
    private static PreferenceStore instance;
    public final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("pusher", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }

    public String getApiKey() {
        return prefs.getString("apiKey", null);
    }
}
