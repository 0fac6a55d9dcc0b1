/*
 * Base for every log passed to Puree. It carries the screen, a creation timestamp, the user id and
 * device details, each under the JSON key the sinks read. The constructor stamps the time once, so
 * the recorded time is when the object was created, not when it is sent. setUserId and
 * setDeviceInfo are called afterwards by builders or subclass constructors. inspect() renders a
 * readable dump from inspectedAttributes, which subclasses extend by calling super and appending
 * their own keys.
 */
package com.talbeza.android.PUBLUSReaderAnalytics.log;

import android.support.annotation.Keep;

import com.cookpad.puree.PureeLog;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

@Keep
public abstract class LogRecord implements PureeLog {
    @SerializedName("page_name")
    public  String screen;
    
    @SerializedName("user_tracking_id")
    public  String userId;
    
    @SerializedName("event_time")
    public  String dateTime;
    
    @SerializedName("lang")
    public  String lang;
    
    @SerializedName("app_name")
    public  String appName;
    
    @SerializedName("app_version")
    public  String appVersionName;
    
    @SerializedName("os")
    public  String osAndVersion;
    
    @SerializedName("device")
    public  String deviceModel;
    
    @SerializedName("screen_resolution")
    public  String screenResolution;
    
    public LogRecord(final String screen) {
        super();
        this.screen = screen;
        dateTime = getDateTime();
    }
    
    /**
     * Produces year, month, day, hour, minute and second digits with no separators, in UTC+9, each
     * part after the year zero-padded to two digits; returns an empty string when no calendar is
     * available.
     */
    private static String getDateTime() {
        final Calendar c = getCalender();
        if(c==null) {
            return  "";
        }
        
        // タイムゾーンは+9固定。
        final String formatMonth = String.format("%1$02d", c.get(Calendar.MONTH)+1);
        // Calendar.MONTH above is zero-based, so a MONTH of 0 is written as "01"; HOUR_OF_DAY
        // gives a 24-hour value from 00 to 23.
        final String formatDay = String.format("%1$02d", c.get(Calendar.DATE));
        final String formatHour = String.format("%1$02d", c.get(Calendar.HOUR_OF_DAY));
        final String formatMinute = String.format("%1$02d", c.get(Calendar.MINUTE));
        final String formatSecond = String.format("%1$02d", c.get(Calendar.SECOND));
    
        final StringBuilder sb = new StringBuilder();
        // The year is appended unpadded, so a four-digit year yields a 14-character string.
        sb.append(c.get(Calendar.YEAR)).append("");
        sb.append(formatMonth).append("");
        sb.append(formatDay).append("");
        sb.append(formatHour).append("");
        sb.append(formatMinute).append("");
        sb.append(formatSecond);
        return sb.toString();
    }
    
    @SuppressWarnings("ConstantConditions")
    private static Calendar getCalender() {
        // A fixed offset with no daylight saving, so the timestamp shows UTC+9 wall time whatever
        // the device's own zone is.
        final String timeZoneText = "GMT" + "+09:00";
        return Calendar.getInstance(TimeZone.getTimeZone(timeZoneText));
    }
    
    /**
     * For example, a ScreenLog prints as "ScreenLog(screen:Top, userId:null, ...,
     * isOnResume:true)"; null values print as "null", and entries are separated by ", " with none
     * after the last.
     */
    public String inspect() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("(");
        final Map<String, Object> map = inspectedAttributes();
        Set<Map.Entry<String, Object>> entrySet = map.entrySet();
        Iterator<Map.Entry<String, Object>> it = entrySet.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();
            builder.append(e.getKey()).append(":").append(e.getValue());
            if (it.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append(")");
        return builder.toString();
    }
    
    /**
     * Returns a fresh map on each call (an anonymous LinkedHashMap subclass filled in its
     * initializer), so overrides can append to it freely; insertion order fixes the print order.
     */
    protected LinkedHashMap<String, Object> inspectedAttributes() {
        return new LinkedHashMap<String, Object>() {
            {
                put("screen", screen);
                put("userId", userId);
                put("dateTime", dateTime);
                put("lang", lang);
                put("appName", appName);
                put("appVersionName", appVersionName);
                put("osAndVersion", osAndVersion);
                put("deviceModel", deviceModel);
                put("screenResolution", screenResolution);
            }
        };
    }
    
    /**
     * Overwrites all six device fields at once, including with nulls.
     */
    public void  setDeviceInfo(  final String lang, final String appName, final String appVersionName, final String osAndVersion,
                                final String deviceModel, final String screenResolution) {
        this.lang = lang;
        this.appName = appName;
        this.appVersionName = appVersionName;
        this.osAndVersion = osAndVersion;
        this.deviceModel = deviceModel;
        this.screenResolution = screenResolution;
    }
    
    public void setUserId(final String userId) {
        this.userId = userId;
    }
    
}
