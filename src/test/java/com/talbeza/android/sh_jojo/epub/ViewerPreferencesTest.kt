/*
 * Checks that the e-book viewer's preferences outlive the objects that wrote them: both tests read
 * back through a new TutorialStatusStore or PreferenceViewerSettingRepository. The tutorial flag
 * and the font choice must therefore be kept outside the instance. The font size must come back
 * inside the MIN_SIZE to MAX_SIZE range.
 */
package com.talbeza.android.sh_jojo.epub

import android.content.Context
import com.talbeza.android.sh_jojo.epub.EpubViewerSettingRepository.FontFace
import com.talbeza.android.sh_jojo.epub.preference.PreferenceViewerSettingRepository
import com.talbeza.android.sh_jojo.epub.preference.TutorialStatusStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewerPreferencesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun tutorialIsDueOnTheFirstRunAndPassedOnceClosed() {
        // A new store each time: isOpen gives false on a fresh install and true once any instance
        // has called close.
        assertFalse(TutorialStatusStore(context).isOpen())
        TutorialStatusStore(context).close()
        assertTrue(TutorialStatusStore(context).isOpen())
    }

    @Test
    fun fontChoiceIsKeptAndItsSizeReadsBackWithinRange() {
        val settings = PreferenceViewerSettingRepository(context)
        assertEquals(FontFace.SYSTEM_DEFAULT, settings.fontFace)
        assertEquals(EpubViewerSettingRepository.DEFAULT_SIZE, settings.fontSize, 0f)

        settings.fontFace = FontFace.SERIF
        settings.fontSize = 200f
        // A second repository sees the face and size written through the first, so the values are
        // not held per instance.
        val reread = PreferenceViewerSettingRepository(context)
        assertEquals(FontFace.SERIF, reread.fontFace)
        // 200 is written but MAX_SIZE reads back, so 200 lies above the allowed range.
        assertEquals(EpubViewerSettingRepository.MAX_SIZE, reread.fontSize, 0f)
        // The write goes through settings while the read uses reread, so reread does not cache the
        // size it read before.
        settings.fontSize = 10f
        // 10 reads back as MIN_SIZE, the lower end of the range.
        assertEquals(EpubViewerSettingRepository.MIN_SIZE, reread.fontSize, 0f)
    }
}
