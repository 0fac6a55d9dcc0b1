package com.talbeza.android.ebook.version

import android.content.Context
import android.content.pm.PackageManager

/**
 * アプリの versionCode を保持し、指定された version と比較する。
 *
 * [VersionGate.initVersionCode] で初期化してから [VersionGate.isVersionOlderThan] を呼ぶ。
 */
object VersionGate {

    /**
     * このアプリの versionCode。[initVersionCode] で初期化する。
     */
    private var versionCode: Int? = null

    @JvmStatic
    var listener: VersionListener? = null

    /**
     * アプリの version と指定された version を比較し、
     * アプリの version の方が低い場合は true を返却する。
     *
     * @param version 比較する version
     * @return 低い場合は true, 同一 version または高い場合、または version が null の場合は false
     * @throws UnsupportedOperationException version が null でなく、[initVersionCode] が呼ばれていない場合
     */
    @JvmStatic
    fun isVersionOlderThan(version: Int?): Boolean {
        // A null version returns false before the initialization check, so it never throws, even
        // before initVersionCode.
        if (version == null) {
            return false
        }

        // The comparison is strict. With versionCode 5, version 6 gives true, while 5 or 4 gives
        // false.
        return this.versionCode?.let { 
            it < version
        } ?: throw UnsupportedOperationException("VersionCode is not initialized.")
    }

    /**
     * アプリの VersionCode を読み込んで保持する。
     */
    @JvmStatic
    fun initVersionCode(context: Context) {
        this.versionCode = readVersionCode(context)
    }

    /**
     * Returns 0 if the package lookup fails, so after such a failure every positive version
     * compares as newer.
     */
    private fun readVersionCode(context: Context): Int {
        var versionCode = 0
        val packageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            versionCode = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // do nothing
        }

        return versionCode
    }

    interface VersionListener {
        fun onVersionIncreased(versionCode: Int)

        fun onVersionDecreased(versionCode: Int)
    }
}
