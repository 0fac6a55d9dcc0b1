/*
 * Finds the app-specific files directory on each removable, mounted storage volume. Volumes are
 * listed and inspected by reflectively calling getVolumeList, getPathFile and isRemovable. A
 * volume counts as mounted when its path appears in /proc/mounts. Each reflective step prints a
 * stack trace and falls back on failure: an empty list, a null path or not removable. Volumes are
 * therefore left out rather than reported as errors.
 */
package com.talbeza.android.ebook.content.storage

import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.File
import java.io.IOException

class ExternalStorageFinder(private val context: Context) {

    /**
     * Relative path that is appended to each volume root.
     */
    private val appFilesPath:String = "Android/data/${context.packageName}/files"

    /**
     * Volumes whose path cannot be read are dropped before the files path is appended.
     */
    fun getExternalDirs(): List<File> =
            getVolumes().map { getVolumePath(it) }.filterNotNull().map{ File(it,appFilesPath) }

    private fun getVolumes(): List<StorageVolume> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                context.getExternalFilesDirs(null)
            }
        }
        return try {
            val mStorageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            // Only volumes that are removable and whose path can be read and is found in
            // /proc/mounts are kept; a StorageManager cast failure yields no volumes.
            listVolumes(mStorageManager).filter { isRemovableVolume(it) && (getVolumePath(it)?.isMounted() ?: false) }
        } catch (e: ClassCastException) {
            e.printStackTrace()
            emptyList<StorageVolume>()
        }
    }

    private fun listVolumes(mStorageManager: StorageManager): List<StorageVolume> {
        try {
            val getVolumeList = mStorageManager.javaClass.getDeclaredMethod("getVolumeList")
            val volumeList = getVolumeList.invoke(mStorageManager) as Array<*>
            //nullなStorageVolumeが返ってくることがある
            return volumeList.filterNotNull().map { it as StorageVolume }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return emptyList()
    }

    private fun getVolumePath(volume: StorageVolume): File? {
        try {
            val getPathFile = volume.javaClass.getDeclaredMethod("getPathFile")
            return getPathFile.invoke(volume) as File
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    private fun isRemovableVolume(volume: StorageVolume): Boolean {
        try {
            val isRemovable = volume.javaClass.getDeclaredMethod("isRemovable")
            return isRemovable.invoke(volume) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Any /proc/mounts line that contains the absolute path anywhere counts as a match; a missing
     * file or a read error means not mounted.
     */
    private fun File.isMounted(): Boolean {
        val procMounts = File("/proc/mounts")
        if (procMounts.exists()) {
            try {
                var mounted = false
                procMounts.forEachLine {
                    if (it.contains(this.absolutePath)) {
                        mounted = true
                    }
                }
                return mounted
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return false
    }
}
