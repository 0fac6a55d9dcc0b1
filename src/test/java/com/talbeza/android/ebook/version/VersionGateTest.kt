/*
 * Checks that VersionGate treats a server version as newer only when it exceeds the app's version
 * code, which initVersionCode reads first.
 */
package com.talbeza.android.ebook.version

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VersionGateTest {
    @Test
    fun comparesTheServersVersionWithTheAppsVersionCode() {
        VersionGate.initVersionCode(RuntimeEnvironment.getApplication())
        val appVersion = RuntimeEnvironment.getApplication().packageManager
            .getPackageInfo(RuntimeEnvironment.getApplication().packageName, 0).versionCode
        assertTrue(VersionGate.isVersionOlderThan(appVersion + 1))
        assertFalse(VersionGate.isVersionOlderThan(appVersion))
        assertFalse(VersionGate.isVersionOlderThan(appVersion - 1))
        // A missing server version does not count as newer.
        assertFalse(VersionGate.isVersionOlderThan(null))
    }
}
