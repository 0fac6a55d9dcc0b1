/*
 * Realm record holding three nullable sync dates. Updates use copy, and callers replace the stored
 * record with the result.
 */
package com.talbeza.android.ebook.common.realm

import io.realm.RealmObject
import java.util.Date

internal open class SyncTimestamps private constructor(
        var lastServerTime: Date?,
        var lastClosedDeviceTime: Date?,
        var lastConnectedDeviceTime: Date?
) : RealmObject() {

    /**
     * Realm needs this no-argument constructor. It also makes an all-null starting record.
     */
    constructor() : this(null, null, null)

    /**
     * Builds a new unmanaged object from the current values, so it can be passed to copyToRealm
     * after the original is deleted.
     */
    fun copy(
            lastServerTime: Date? = this.lastServerTime,
            lastClosedDeviceTime: Date? = this.lastClosedDeviceTime,
            lastConnectedDeviceTime: Date? = this.lastConnectedDeviceTime
    ): SyncTimestamps = SyncTimestamps(lastServerTime, lastClosedDeviceTime, lastConnectedDeviceTime)
}
