// Stand-in for Amazon Mobile Analytics' MobileAnalyticsManager (aws-android-sdk-mobileanalytics is
// not served; a plain stand-in): one manager per app id, whose event client keeps the events it is
// given in memory. There is no Amazon endpoint here, so nothing is sent anywhere.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> INSTANCES = new HashMap<String, MobileAnalyticsManager>();

    private final EventClient eventClient = new EventClient();
    private final SessionClient sessionClient = new SessionClient();

    private MobileAnalyticsManager() {
    }

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId, String identityPoolId)
            throws InitializationException {
        if (context == null || appId == null || appId.isEmpty() || identityPoolId == null || identityPoolId.isEmpty()) {
            throw new InitializationException("context, app id and identity pool id are required");
        }
        MobileAnalyticsManager manager = INSTANCES.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager();
            INSTANCES.put(appId, manager);
        }
        return manager;
    }

    public EventClient getEventClient() {
        return eventClient;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }
}
