package com.selritec.kherod.uygdl.activity

import android.content.DialogInterface
import android.content.Intent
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
    fun player(a: android.app.Activity) = Robolectric.buildActivity(
        ExoplayerActivity::class.java, Intent(a, ExoplayerActivity::class.java).putExtra("url", "file:///v.mp4")
    ).setup().get()

    @Test
    fun urlEmptyErrorThenPlays() {
        val a = startMain()
        shadowOf(a).clickMenuItem(R.id.url)
        val dialog = ShadowDialog.getLatestDialog() as UrlDialog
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
            shadowOf(a.mainLooper).idle()
        }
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

        val video = player(a).findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as VideoView
        assertEquals("file:///v.mp4", shadowOf(video).videoURIString)
        val mp = MediaPlayer()
        shadowOf(video).onPreparedListener.onPrepared(mp)
        assertEquals(12 / 15f, shadowOf(mp).leftVolume, 0.001f)
    }

    @Test
    fun settingsReachDownloadsAndNextScreen() {
        val a = startMain()
        shadowOf(a).clickMenuItem(R.id.settings)
        assertTrue(a.isFinishing)
        val s = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val f = s.supportFragmentManager.findFragmentById(R.id.settingsContainer) as PreferenceFragmentCompat
        fun pick(key: String, value: String) = f.findPreference<ListPreference>(key)!!.also { it.value = value }
        assertEquals(6, pick("order_by", "ORDER_BY_SIZE_DESC").entryValues.size)
        assertNotNull(f.findPreference<SwitchPreferenceCompat>("stop_service_value"))
        pick("theme", "dark")
        pick("language", "fr")
        s.onBackPressedDispatcher.onBackPressed()
        assertTrue(s.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        try {
            assertEquals("ORDER_BY_SIZE_DESC", Robolectric.buildActivity(downloadActivity::class.java).setup().get().orderBy)
            assertEquals("fr", player(s).resources.configuration.locales[0].language)
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            Locale.setDefault(Locale.US)
        }
    }
}
