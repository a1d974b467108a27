/*
 * Robolectric tests for MainActivity's toolbar menu: the URL dialog, the volume dialog and
 * settings. Robolectric only records started intents, so each test builds the next activity by
 * hand from shadowOf(...).nextStartedActivity. That is how the saved volume and chosen locale are
 * followed into ExoplayerActivity and downloadActivity. The settings test changes the process-wide
 * default night mode and Locale, and its finally block resets both so later tests do not inherit
 * them.
 */
package com.selritec.kherod.uygdl.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaPlayer
import android.view.*
import android.widget.*
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.*
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.settings.SettingsActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.UrlDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    /**
     * Builds the player on a fixed file URL; it is used to check both the applied volume and the
     * locale.
     */
    fun player(a: android.app.Activity) = Robolectric.buildActivity(
        ExoplayerActivity::class.java, Intent(a, ExoplayerActivity::class.java).putExtra("url", "file:///v.mp4")
    ).setup().get()

    @Test
    fun urlEmptyErrorThenPlays() {
        val a = startMain()
        shadowOf(a).clickMenuItem(R.id.url)
        val dialog = ShadowDialog.getLatestDialog() as UrlDialog
        // With an empty field, confirm must set an error and start nothing; with a URL it must
        // start an activity carrying that URL and close the dialog.
        dialog.binding.confirmButton.performClick()
        assertNotNull(dialog.binding.urlEditText.error)
        assertNull(shadowOf(a).nextStartedActivity)
        dialog.binding.urlEditText.setText("https://example.com/v.mp4")
        dialog.binding.confirmButton.performClick()
        assertEquals("https://example.com/v.mp4", shadowOf(a).nextStartedActivity.getStringExtra("url"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun volumeSavedShownAndPlayed() {
        val a = startMain()
        fun open(): SeekBar {
            shadowOf(a).clickMenuItem(R.id.sound_edit)
            return a.volumeDialog!!.findViewById(R.id.seek_bar)!!
        }
        fun press(button: Int) {
            a.volumeDialog!!.getButton(button).performClick()
            // Idles the main looper so that work the button posts has run before the dialog is
            // reopened.
            shadowOf(a.mainLooper).idle()
        }
        // The volume starts at 7; an edit to 3 is thrown away both by the negative button and by
        // the close view, and 12 is kept after the positive button.
        assertEquals(7, open().progress)
        open().progress = 3
        press(DialogInterface.BUTTON_NEGATIVE)
        open().progress = 3
        a.volumeDialog!!.findViewById<View>(R.id.close)!!.performClick()
        assertFalse(a.volumeDialog!!.isShowing)
        assertEquals(7, open().progress)
        open().progress = 12
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(12, open().progress)

        // The player is expected to put a VideoView as the first content child, with its URI set
        // from "url".
        val video = player(a).findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as VideoView
        assertEquals("file:///v.mp4", shadowOf(video).videoURIString)
        val mp = MediaPlayer()
        // onPrepared is fired by hand, and the saved 12 on a 15-step scale must become a left
        // volume of 0.8, within 0.001.
        shadowOf(video).onPreparedListener.onPrepared(mp)
        assertEquals(12 / 15f, shadowOf(mp).leftVolume, 0.001f)
    }

    @Test
    fun settingsReachDownloadsAndTheScreensItReturnsTo() {
        // Settings must finish the calling screen, and back from settings must finish it and start
        // a new MainActivity, which is built from that intent so the picked theme and language
        // apply.
        fun settings(from: android.app.Activity, theme: String, language: String): MainActivity {
            shadowOf(from).clickMenuItem(R.id.settings)
            assertTrue(from.isFinishing)
            val s = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
            val f = s.supportFragmentManager.findFragmentById(R.id.settingsContainer) as PreferenceFragmentCompat
            fun pick(key: String, value: String) = f.findPreference<ListPreference>(key)!!.also { it.value = value }
            // order_by must offer 6 values; the picked ORDER_BY_SIZE_DESC is read back later from
            // downloadActivity.orderBy.
            assertEquals(6, pick("order_by", "ORDER_BY_SIZE_DESC").entryValues.size)
            assertNotNull(f.findPreference<SwitchPreferenceCompat>("stop_service_value"))
            pick("theme", theme)
            pick("language", language)
            s.onBackPressedDispatcher.onBackPressed()
            assertTrue(s.isFinishing)
            return Robolectric.buildActivity(MainActivity::class.java, shadowOf(s).nextStartedActivity).setup().get()
        }
        fun assertShown(a: android.app.Activity, night: Int, language: String) {
            // The night bit is taken from uiMode with UI_MODE_NIGHT_MASK, and the language from
            // the first configured locale.
            assertEquals(night, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
            assertEquals(language, a.resources.configuration.locales[0].language)
        }
        try {
            val main = settings(startMain(), "dark", "fr")
            assertShown(main, Configuration.UI_MODE_NIGHT_YES, "fr")
            main.binding.bottomNavigation.getChildAt(2).performClick()
            val downloads = Robolectric.buildActivity(downloadActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            assertEquals("ORDER_BY_SIZE_DESC", downloads.orderBy)
            assertShown(downloads, Configuration.UI_MODE_NIGHT_YES, "fr")
            assertEquals("fr", player(main).resources.configuration.locales[0].language)
            // The "system" theme and an empty language must give day mode and "en" here.
            assertShown(settings(main, "system", ""), Configuration.UI_MODE_NIGHT_NO, "en")
        } finally {
            // Resets process-wide theme and locale state even when an assertion fails.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            Locale.setDefault(Locale.US)
        }
    }
}
