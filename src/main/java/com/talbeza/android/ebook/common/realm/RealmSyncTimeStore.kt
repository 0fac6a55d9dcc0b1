/*
 * Keeps sync timestamps in a single SyncTimestamps record in Realm, creating an empty record on
 * first access. Getters return null until a setter writes a value. Each write replaces the whole
 * record with an updated copy.
 */
package com.talbeza.android.ebook.common.realm

import com.talbeza.android.ebook.common.DateProvider
import com.talbeza.android.ebook.common.StorageException
import com.talbeza.android.ebook.common.sync.ApiConfig
import io.realm.Realm
import io.realm.RealmConfiguration
import java.util.Date

internal class RealmSyncTimeStore(private val configuration: RealmConfiguration, private val clock: DateProvider) : ApiConfig {

    override fun getLastServerTime(): Date? {
        // The lambda returns a plain Date, which stays valid after executeInRealm closes the
        // instance.
        return executeInRealm { _, timestamps -> timestamps.lastServerTime }
    }

    override fun getLastClosedDeviceTime(): Date? {
        return executeInRealm { _, timestamps -> timestamps.lastClosedDeviceTime }
    }

    override fun getLastConnectedDeviceTime(): Date? {
        return executeInRealm { _, timestamps -> timestamps.lastConnectedDeviceTime }
    }

    override fun setLastServerTime(date: Date?) {
        executeInRealm { realm, timestamps ->
            realm.executeTransaction {
                // Setting the server time also stamps the connected device time with clock.now().
                val copiedTimestamps = timestamps.copy(lastServerTime = date, lastConnectedDeviceTime = clock.now())
                // Deleting before copying keeps at most one record, so findFirst always reads the
                // latest values.
                realm.where(SyncTimestamps::class.java).findAll().deleteAllFromRealm()
                realm.copyToRealm(copiedTimestamps)
            }
        }
    }

    override fun updateLastClosedDeviceTime() {
        executeInRealm { realm, timestamps ->
            realm.executeTransaction {
                // Changes only the closed device time. The copy keeps the other two values read
                // from the current record.
                val copiedTimestamps = timestamps.copy(lastClosedDeviceTime = clock.now())
                realm.where(SyncTimestamps::class.java).findAll().deleteAllFromRealm()
                realm.copyToRealm(copiedTimestamps)
            }
        }
    }

    // Runs the block with the stored timestamps, creating an empty entry when none exists yet
    private fun <T> executeInRealm(block: (Realm, SyncTimestamps) -> T): T {
        try {
            Realm.getInstance(configuration).use {
                // The creating transaction commits before the block runs, so the block can open
                // its own transaction without nesting.
                val resource = it.where(SyncTimestamps::class.java).findFirst() ?: SyncTimestamps().also { store -> it.executeTransaction { realm -> realm.copyToRealm(store) } }
                return block(it, resource)
            }
        } catch (e: Throwable) {
            throw StorageException(e)
        }
    }
}
