/*
 * Checks the two badge queries, IggyStateHelper.loadIggyState and MapUtil.hasNewMarker, against
 * values written straight into the per-account SharedPreferences files GameIggy<id> and
 * GameMap<id>. Both return a map of badge names to booleans, computed from those stored values and
 * a reading-progress map from content id to state.
 */
package jojo

import android.content.Context
import jojo.iggy.IggyStateHelper
import jojo.map.MapUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameBadgesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun iggyBadgesFollowTheSavedTimesAndClaimedComics() {
        val read = hashMapOf("SHJJ_C_00005_S00011" to 1)
        // With nothing stored yet for account 7, Iggy is present and both bonuses are offered; the
        // comic bonus depends on the state in the progress map, as the state 0 case just below
        // shows.
        assertEquals(mapOf("IggyExist" to true, "LoginBonus" to true, "ComicBonus" to true),
            IggyStateHelper.loadIggyState(context, 7L, read))
        assertFalse(IggyStateHelper.loadIggyState(context, 7L, hashMapOf("SHJJ_C_00005_S00011" to 0))["ComicBonus"] as Boolean)

        val now = System.currentTimeMillis()
        // The stroll ended a second ago, the next slot is an hour ahead, and the comic is recorded
        // under cb00050011. The expected result is that Iggy stays present while both bonuses turn
        // off.
        context.getSharedPreferences("GameIggy7", Context.MODE_PRIVATE).edit()
            .putString("strollFinishTime", (now - 1000).toString())
            .putString("slotTime", (now + 3_600_000L).toString())
            .putString("cb00050011", "1")
            .commit()
        assertEquals(mapOf("IggyExist" to true, "LoginBonus" to false, "ComicBonus" to false),
            IggyStateHelper.loadIggyState(context, 7L, read))
    }

    @Test
    fun mapBadgeCountsOnlyListedMarkersNotYetStored() {
        // Content state 2 for this id reaches a marker not yet stored for account 8.
        assertTrue(MapUtil.hasNewMarker(context, 8L, hashMapOf("SHJJ_C_00001_S00003" to 2))["NewMarker"] as Boolean)
        // {1,1} carries no map marker
        assertFalse(MapUtil.hasNewMarker(context, 8L, hashMapOf("SHJJ_M_00001_S00001" to 1))["NewMarker"] as Boolean)
        // Storing the marker's key in GameMap8 makes the same progress report no new marker.
        context.getSharedPreferences("GameMap8", Context.MODE_PRIVATE).edit().putString("00010003", "1").commit()
        assertFalse(MapUtil.hasNewMarker(context, 8L, hashMapOf("SHJJ_C_00001_S00003" to 2))["NewMarker"] as Boolean)
    }
}
