/*
 * Holds a generic analytics event (category, action, label, numeric value and two keyed attribute
 * maps) on top of LogRecord's screen, time, user and device fields. Each field has a Gson name
 * that the sinks read back from JSON. The Builder collects these values through chainable setters,
 * and build() copies them into a new log, then fills in user id and device info from
 * ReaderAnalytics at that moment. Only the screen name is required; every other field may stay
 * null. inspectedAttributes extends the base map so inspect() shows the event fields after the
 * common ones.
 */
package com.talbeza.android.PUBLUSReaderAnalytics.log;

import android.support.annotation.Keep;

import com.talbeza.android.PUBLUSReaderAnalytics.GAConstants;
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

@Keep
public class EventLog extends LogRecord {
    @SerializedName("event_category")
    protected String category;
    
    @SerializedName("event_action")
    protected String action;
    
    @SerializedName("label")
    public String label;
    
    @SerializedName("value")
    public Long labelValue;
    
    /**
     * Keyed by enum constants; the sinks look up entries by each constant's name() inside the
     * "custom_dimensions" JSON object.
     */
    @SerializedName("custom_dimensions")
    public Map<GAConstants.CustomDimension, String> customDimensions;
    
    @SerializedName("other_attributes")
    public Map<GAConstants.OtherAttribute, String> otherAttributes;
    
    /**
     * Protected, so subclasses such as ViewerEventLog can construct one directly; other callers go
     * through Builder.
     */
    protected EventLog(final String screen) {
        super(screen);
    }
    
    public String getCategory() {
        return category;
    }
    
    @Override
    protected LinkedHashMap<String, Object> inspectedAttributes() {
        final LinkedHashMap<String, Object> map = super.inspectedAttributes();
        map.put("category", category);
        map.put("action", action);
        map.put("label", label);
        map.put("labelValue", labelValue);
        map.put("customDimensions", customDimensions);
        map.put("otherAttributes", otherAttributes);
        return map;
    }
    
    @Keep
    public static class Builder {
        protected String screenName;
        protected String category;
        protected String action;
        protected String label;
        protected Long labelValue;
        protected Map<GAConstants.CustomDimension, String> customDimensions;
        protected Map<GAConstants.OtherAttribute, String> otherAttributes;
        
        /**
         * Always this; setters return it so calls can be chained, and CustomVelocityLog.Builder
         * shadows it with its own type.
         */
        protected final Builder self = this;
    
        public Builder setScreenName(final String screenName) {
            this.screenName = screenName;
            return self;
        }
    
        public Builder setCategory(final String category) {
            this.category = category;
            return self;
        }
    
        public Builder setAction(final String action) {
            this.action = action;
            return self;
        }
    
        public Builder setLabel(final String label) {
            this.label = label;
            return self;
        }
    
        public Builder setValue(final Long value) {
            this.labelValue = value;
            return self;
        }
    
        /**
         * Stores the caller's map by reference, so changes the caller makes to it later show up in
         * any log built from it.
         */
        public Builder setCustomDimensions(final Map<GAConstants.CustomDimension, String> customDimensions) {
            this.customDimensions = customDimensions;
            return self;
        }
    
        public Builder setOtherAttributes(final Map<GAConstants.OtherAttribute, String> otherAttributes) {
            this.otherAttributes = otherAttributes;
            return self;
        }
        
        public EventLog build() {
            // The screen name is the only required field; calling build() without setScreenName
            // throws.
            if (screenName == null) {
                throw new IllegalStateException();
            }
            
            // Fields are copied one by one, so a second build() on the same builder yields a
            // separate log with its own timestamp that shares the same map instances.
            final EventLog log = new EventLog(screenName);
            log.category = self.category;
            log.action = self.action;
            log.label = self.label;
            log.labelValue = self.labelValue;
            log.customDimensions = self.customDimensions;
            log.otherAttributes = self.otherAttributes;
    
            // A null user id leaves userId at its null default rather than overwriting it.
            if (ReaderAnalytics.getUserId() != null) {
                log.setUserId(ReaderAnalytics.getUserId());
            }
    
            final ReaderAnalytics.DeviceInfo deviceInfo = ReaderAnalytics.getDeviceInfo();
            if (deviceInfo != null) {
                log.setDeviceInfo(deviceInfo.lang, deviceInfo.appName, deviceInfo.appVersionName, deviceInfo.osAndVersion,
                        deviceInfo.deviceModel, deviceInfo.screenResolution);
            }
            
            return log;
        }
    }
}
