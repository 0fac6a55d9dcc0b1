/*
 * Carries an EventLog's fields in a separate type, built either empty for a screen or copied from
 * an existing log.
 */
package com.talbeza.android.PUBLUSReaderAnalytics.log;

import android.support.annotation.Keep;

@Keep
public class ViewerEventLog  extends EventLog{
    public ViewerEventLog(final String screen) {
        super(screen);
    }

    // 渡されたログのパラメータをコピーする。
    public ViewerEventLog(final EventLog log) {
        // dateTime is not copied, so the super constructor stamps the copy with the current time;
        // the two maps are shared with the source log, not cloned.
        super(log.screen);
    
        category = log.category;
        action = log.action;
        label = log.label;
        labelValue = log.labelValue;
        customDimensions = log.customDimensions;
        otherAttributes = log.otherAttributes;
        userId = log.userId;

        setDeviceInfo(log.lang, log.appName,log.appVersionName, log.osAndVersion,
                log.deviceModel, log.screenResolution);
    }
}
