/*
 * Records a screen becoming visible or going away; instances are created only through start and
 * stop, which differ only in the isOnResume flag. With no builder, the constructor fills in user
 * id and device info from ReaderAnalytics itself. The screen sinks read "isOnResume" from the
 * serialized JSON to decide what to send.
 */
package com.talbeza.android.PUBLUSReaderAnalytics.log;

import android.support.annotation.Keep;

import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

@Keep
public class ScreenLog extends LogRecord {
    /**
     * Serialized as "isOnResume", the key both screen sinks read with getAsBoolean.
     */
    @SerializedName("isOnResume")
    private boolean isOnResume;

    private ScreenLog(final String screen, final boolean isOnResume) {
        super(screen);

        if (ReaderAnalytics.getUserId() != null) {
            setUserId(ReaderAnalytics.getUserId());
        }

        final ReaderAnalytics.DeviceInfo deviceInfo = ReaderAnalytics.getDeviceInfo();
        if (deviceInfo != null) {
            setDeviceInfo(deviceInfo.lang, deviceInfo.appName,deviceInfo.appVersionName, deviceInfo.osAndVersion,
                    deviceInfo.deviceModel, deviceInfo.screenResolution);
        }

        this.isOnResume = isOnResume;
    }
    
    // 画面の開始ログを作成して返す。
    public static ScreenLog start(final String screen) {
        return new ScreenLog(screen,  true);
    }
    
    // 画面の終了ログを作成して返す。
    public static ScreenLog stop(final String screen) {
        return new ScreenLog(screen,  false);
    }

    @Override
    protected LinkedHashMap<String, Object> inspectedAttributes() {
        final LinkedHashMap<String, Object> map = super.inspectedAttributes();
        map.put("isOnResume", isOnResume);
        return map;
    }
}
