/*
 * Builds event logs that carry an extra "variable" field beside the usual event fields; the sinks
 * treat a log holding both a variable and a value differently, using the variable as the Amazon
 * action and sending a Google timing hit. The nested Builder reuses EventLog.Builder's setters but
 * re-declares each one to return the subclass type, so chained calls can still reach setVariable,
 * and it forbids setAction. build() requires a screen name and a value. It then copies every
 * builder field except action into a new log and adds the current user id and device info from
 * ReaderAnalytics.
 */
package com.talbeza.android.PUBLUSReaderAnalytics.log;

import android.support.annotation.Keep;

import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants;
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

@Keep
public class CustomVelocityLog extends EventLog {

    @SerializedName("variable")
    protected String variable;

    /**
     * Private, so instances come only from Builder.build(); the super constructor sets the screen
     * and stamps the event time.
     */
    private CustomVelocityLog(final String screen) {
        super(screen);
    }

    @Override
    protected LinkedHashMap<String, Object> inspectedAttributes() {
        final LinkedHashMap<String, Object> map = super.inspectedAttributes();
        // Added after the inherited keys; the map keeps insertion order, so inspect() prints the
        // variable last.
        map.put("variable", variable);
        return map;
    }

    @Keep
    public static class Builder extends EventLog.Builder {
        protected String variable;

        /**
         * Shadows EventLog.Builder.self with the subclass type; both refer to the same builder
         * object, so the overrides can return it without a cast.
         */
        protected final CustomVelocityLog.Builder self = this;

        @Override
        public CustomVelocityLog.Builder setScreenName(final String screenName) {
            super.setScreenName(screenName);
            return self;
        }

        @Override
        public CustomVelocityLog.Builder setCategory(final String category) {
            super.setCategory(category);
            return self;
        }

        /**
         * Always throws, so a CustomVelocityLog never carries an action; build() does not copy one
         * either.
         */
        @Override
        public CustomVelocityLog.Builder setAction(final String action) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CustomVelocityLog.Builder setLabel(final String label) {
            super.setLabel(label);
            return self;
        }

        @Override
        public CustomVelocityLog.Builder setValue(final Long value) {
            super.setValue(value);
            return self;
        }

        @Override
        public CustomVelocityLog.Builder setCustomDimensions(
                final Map<GAConstants.CustomDimension, String> customDimensions) {
            super.setCustomDimensions(customDimensions);
            return self;
        }

        @Override
        public CustomVelocityLog.Builder setOtherAttributes(final Map<GAConstants.OtherAttribute, String> otherAttributes) {
            super.setOtherAttributes(otherAttributes);
            return self;
        }

        public CustomVelocityLog.Builder setVariable(final String variable) {
            this.variable = variable;
            return self;
        }
        
        @Override
        public CustomVelocityLog build() {
            // Unlike EventLog.Builder, a value is mandatory here too:
            // setScreenName("x").setVariable("v") with no setValue throws at this point, while the
            // variable itself may stay null.
            if (screenName == null || labelValue == null) {
                throw new IllegalStateException();
            }

            final CustomVelocityLog log = new CustomVelocityLog(screenName);
            log.category = self.category;
            log.variable = self.variable;
            log.label = self.label;
            log.labelValue = self.labelValue;
            log.customDimensions = self.customDimensions;
            log.otherAttributes = self.otherAttributes;

            // Read at build time from ReaderAnalytics; when either value is null, the matching log
            // fields keep their null defaults.
            if (ReaderAnalytics.getUserId() != null) {
                log.setUserId(ReaderAnalytics.getUserId());
            }
            
            final ReaderAnalytics.DeviceInfo deviceInfo = ReaderAnalytics.getDeviceInfo();
            if (deviceInfo != null) {
                log.setDeviceInfo(deviceInfo.lang, deviceInfo.appName,deviceInfo.appVersionName, deviceInfo.osAndVersion,
                        deviceInfo.deviceModel, deviceInfo.screenResolution);
            }
            
            return log;
        }
    }
}
