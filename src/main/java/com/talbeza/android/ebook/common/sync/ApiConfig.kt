package com.talbeza.android.ebook.common.sync

import java.util.Date

/**
 * The server clock as last seen in an API reply, with the device times of the last connection and
 * of the last close, for the licence-time checks.
 */
interface ApiConfig {
    fun getLastServerTime(): Date?
    fun getLastClosedDeviceTime(): Date?
    fun getLastConnectedDeviceTime(): Date?
    fun setLastServerTime(date: Date?)
    fun updateLastClosedDeviceTime()
}
