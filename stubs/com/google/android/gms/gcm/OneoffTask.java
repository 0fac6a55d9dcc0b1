// Stand-in for Google Play services' GCM network manager OneoffTask (play-services-gcm is not
// served): a task run once, within a window of seconds from now.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    private OneoffTask(Builder builder) {
        super(builder);
    }

    public static class Builder extends Task.Builder {
        private long windowStart = -1;
        private long windowEnd = -1;

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            windowStart = windowStartDelaySeconds;
            windowEnd = windowEndDelaySeconds;
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            this.requiredNetworkState = requiredNetworkState;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        @Override
        public OneoffTask build() {
            if (serviceName == null || tag == null || windowEnd < windowStart || windowStart < 0) {
                throw new IllegalArgumentException("a one-off task needs a service, a tag and an execution window");
            }
            return new OneoffTask(this);
        }
    }
}
