// Stand-in for Google Play services' GCM network manager Task (play-services-gcm is not served):
// the members the push tracker client calls.
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    private final String serviceName;
    private final String tag;

    Task(Builder builder) {
        serviceName = builder.serviceName;
        tag = builder.tag;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public abstract static class Builder {
        String serviceName;
        String tag;
        boolean updateCurrent;
        boolean persisted;
        boolean requiresCharging;
        int requiredNetworkState = NETWORK_STATE_CONNECTED;

        public abstract Task build();
    }
}
