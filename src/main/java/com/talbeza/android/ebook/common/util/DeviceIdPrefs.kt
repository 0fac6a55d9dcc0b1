package com.talbeza.android.ebook.common.util

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

enum class DeviceIDType {
    /** The platform's device id, hashed, so the raw id never leaves the device. */
    HASHED_DEVICE_ID
}

/**
 * The device id sent to the server and keyed into the local stores, the login-status local id
 * (regenerated on each login, logout and data reset) and the flag of a finished data reset.
 */
object DeviceIdPrefs {
    private const val PREFS_NAME = "ebook_device_id"
    private const val KEY_LOGIN_STATUS_LOCAL_ID = "login_status_local_id"
    private const val KEY_RESETTING_DONE = "resetting_done"

    private var deviceIDType = DeviceIDType.HASHED_DEVICE_ID
    @Volatile
    private var mockDeviceId: String? = null

    @JvmStatic
    fun setDeviceIDType(type: DeviceIDType) {
        deviceIDType = type
    }

    /** Replaces the device id, for a build that talks to a mock server. */
    @JvmStatic
    fun setMockDeviceId(id: String?) {
        mockDeviceId = id
    }

    @JvmStatic
    fun getDeviceId(context: Context): String {
        mockDeviceId?.let { return it }
        return when (deviceIDType) {
            DeviceIDType.HASHED_DEVICE_ID -> {
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                DigestHex.toHexString(MessageDigest.getInstance("SHA-256"), androidId.toByteArray())
            }
        }
    }

    @JvmStatic
    fun getLoginStatusLocalId(context: Context): String =
            prefs(context).getString(KEY_LOGIN_STATUS_LOCAL_ID, null) ?: generateLoginStatusLocalId(context)

    @JvmStatic
    fun generateLoginStatusLocalId(context: Context): String {
        val id = UUID.randomUUID().toString()
        prefs(context).edit().putString(KEY_LOGIN_STATUS_LOCAL_ID, id).apply()
        return id
    }

    @JvmStatic
    fun setResettingDone(context: Context, done: Boolean) {
        prefs(context).edit().putBoolean(KEY_RESETTING_DONE, done).apply()
    }

    @JvmStatic
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

/** The device id of [DeviceIdPrefs]. */
val Context.deviceId: String
    get() = DeviceIdPrefs.getDeviceId(this)
