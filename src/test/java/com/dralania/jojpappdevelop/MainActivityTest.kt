/*
 * Robolectric tests of MainActivity's form. Its fields are kept from one launch to the next. The
 * Iggy and Map buttons start their game activities with the entered id and options, and an empty
 * id starts neither. The badge buttons write game states into their text views.
 */
package com.dralania.jojpappdevelop

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import jojo.iggy.JoJoIggyActivity
import jojo.map.JoJoMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Finds a plain button by its label among the siblings of the Iggy URL field. CheckBox is left
     * out because it is a Button subclass. If no label matches, first throws
     * NoSuchElementException.
     */
    private fun MainActivity.click(label: String) {
        val form = findViewById<View>(R.id.urliggy).parent as ViewGroup
        (0 until form.childCount).map { form.getChildAt(it) }
            .first { it is Button && it !is CheckBox && it.text.toString() == label }
            .performClick()
    }

    @Test
    fun restoresItsFieldsAfterARestartAndOpensEitherGame() {
        val first = launch()
        first.findViewById<EditText>(R.id.urliggy).setText("https://games.example/iggy/top_iggy.html")
        first.findViewById<EditText>(R.id.id).setText("4242")
        first.findViewById<CheckBox>(R.id.cache).isChecked = true
        first.findViewById<CheckBox>(R.id.part2_3).isChecked = true
        first.click("Iggy")

        // nextStartedActivity takes the latest started intent off the list, so each launch is
        // checked exactly once.
        val iggy = shadowOf(first).nextStartedActivity
        assertEquals(JoJoIggyActivity::class.java.name, iggy.component!!.className)
        assertEquals("https://games.example/iggy/top_iggy.html", iggy.getStringExtra("url"))
        assertEquals(4242L, iggy.getLongExtra("id", 0L))
        assertTrue(iggy.getBooleanExtra("cacheClear", false))
        assertEquals(48, (iggy.getSerializableExtra("readingProgress") as Map<*, *>).size)

        // A newly built activity must read back what the first one stored: the URL, the id, both
        // ticked boxes, and part1_1 still unticked.
        val second = launch()
        assertEquals("https://games.example/iggy/top_iggy.html", second.findViewById<EditText>(R.id.urliggy).text.toString())
        assertEquals("4242", second.findViewById<EditText>(R.id.id).text.toString())
        assertTrue(second.findViewById<CheckBox>(R.id.cache).isChecked)
        assertTrue(second.findViewById<CheckBox>(R.id.part2_3).isChecked)
        assertFalse(second.findViewById<CheckBox>(R.id.part1_1).isChecked)

        second.click("Map")
        val map = shadowOf(second).nextStartedActivity
        assertEquals(JoJoMapActivity::class.java.name, map.component!!.className)
        assertEquals(4242L, map.getLongExtra("id", 0L))
        // The Map launch carries its own URL, not the text of the Iggy field, while the id 4242
        // carries over from the first activity.
        assertEquals("http://www.studio.example/map/top.html", map.getStringExtra("url"))
    }

    @Test
    fun eitherGameButtonWithNoIdStaysOnTheForm() {
        val activity = launch()
        activity.findViewById<EditText>(R.id.id).setText("")
        activity.click("Iggy")
        activity.click("Map")
        // A null next intent covers both clicks: neither button started an activity while the id
        // field was empty.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun badgeButtonsShowTheGameStatesForTheFixedProgress() {
        val activity = launch()
        // With the fixed progress, the Iggy badge joins three states into one text and the Map
        // badge shows one.
        activity.click("Iggy badge")
        assertEquals("ログインボーナスがあります。コミックボーナスがあります。イギーが部屋にいます。",
            activity.findViewById<TextView>(R.id.iggyBadge).text.toString())
        activity.click("Map badge")
        assertEquals("新しいマーカーがあります。", activity.findViewById<TextView>(R.id.mapBadge).text.toString())
    }
}
