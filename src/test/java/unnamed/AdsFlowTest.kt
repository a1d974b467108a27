/*
 * Robolectric tests of the ad flow. Each test starts MainActivity or downloadActivity, with or
 * without a local HTTP server serving a status JSON. It then checks which ad unit ids reach the
 * default shared preferences and PremiumChecker.status, which interstitials load, and what the
 * home button does. setUp and tearDown install and undo the Rx scheduler hook and clear shared
 * status, so tests do not leak into each other. Ad loads, consent updates and the status result
 * arrive as tasks on the main looper, so each test idles it after building an activity and before
 * asserting.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.FrameLayout
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.MainActivity
import com.selritec.kherod.uygdl.activity.downloadActivity
import com.sun.net.httpserver.HttpServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdsFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The preference keys come from the app's string resources, so the test reads and writes the
     * same entries the activities use.
     */
    private val bannerKey = app.getString(R.string.bannerKey2)
    private val beforeKey = app.getString(R.string.InterstitialBeforeKey2)
    private val afterKey = app.getString(R.string.InterstitialAfterKey2)
    /**
     * Stays null in tests that never call serve, so nothing listens on the status port and
     * tearDown stops nothing.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        // The status fetch runs on the calling thread; its result still comes back through the main looper.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // The status outlives a single test, so it is cleared here;
        // serverDownStoresNothingAndShowsNoError relies on it starting null.
        PremiumChecker.status = null
    }

    @After
    fun tearDown() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
        server?.stop(0)
        // Removes the trampoline hook so later test classes get the normal IO scheduler.
        RxJavaPlugins.reset()
    }

    /** The status stand-in serving [json] from a file, on the port of the status_base_url setting. */
    private fun serve(json: String) {
        val file = File.createTempFile("status", ".json").apply { writeText(json); deleteOnExit() }
        server = StatusServer.start(file.toPath(), Uri.parse(app.getString(R.string.status_base_url)).port)
    }

    /**
     * Runs every task already posted to the main looper; the ad, consent and status callbacks only
     * take effect after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * commit writes synchronously, so the ids are in place before the activity reads them in its
     * creation steps.
     */
    private fun storeIds(banner: String, before: String, after: String) =
        prefs.edit().putString(bannerKey, banner).putString(beforeKey, before).putString(afterKey, after).commit()

    private fun startDownloads(intent: Intent? = null): downloadActivity {
        val activity = Robolectric.buildActivity(downloadActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    @Test
    fun mainScreenFetchesStatusAndStoresTheUnitIds() {
        serve("""{"banner":"unit/banner","interstitialBefore":"unit/before","interstitialAfter":"unit/after"}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals("unit/banner", prefs.getString(bannerKey, null))
        assertEquals("unit/before", prefs.getString(beforeKey, null))
        assertEquals("unit/after", prefs.getString(afterKey, null))
        assertEquals("unit/after", PremiumChecker.status!!.interstitialAfter)
    }

    @Test
    fun serverDownStoresNothingAndShowsNoError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Even with no server, the activity still holds one disposable.
        assertEquals(1, activity.disposables.size())
        // A failed fetch must leave all three keys absent, not written as empty or null.
        assertFalse(prefs.contains(bannerKey) || prefs.contains(beforeKey) || prefs.contains(afterKey))
        assertNull(PremiumChecker.status)
        assertNull(ShadowAlertDialog.getLatestDialog())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun downloadsLoadsBothInterstitialsAndHomeShowsTheAfterOneThenLeaves() {
        storeIds("unit/banner", "unit/before", "unit/after")
        val activity = startDownloads()
        // The stubbed InterstitialAd.load succeeds for any non-empty id, so both stored ids give a
        // loaded ad after idle().
        assertNotNull(activity.preloadedAd)
        assertNotNull(activity.interstitialAfter)
        // No status server: the stored ids still load, with no banner.
        assertEquals(0, (activity.binding!!.bannerTopContainer as FrameLayout).childCount)

        // Home does not finish at once: the after interstitial is shown first, and the stub posts
        // its shown and dismissed callbacks.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertFalse(activity.isFinishing)
        // Running the posted dismiss is what makes the activity finish and start MainActivity.
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun coldViewLaunchFetchesTheStatusForItsBanner() {
        storeIds("unit/banner", "unit/before", "unit/after")
        serve("""{"banner":"unit/served","interstitialBefore":"unit/before","interstitialAfter":"unit/after"}""")
        // A VIEW intent with a URL stands for a launch from another app; the served banner id
        // "unit/served" must win over the stored "unit/banner".
        val activity = startDownloads(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/v.mp4")))
        assertEquals(1, activity.disposables.size())
        assertEquals("unit/served", activity.admob!!.banner)
        // The banner view is added as the first child of the top container.
        assertTrue((activity.binding!!.bannerTopContainer as FrameLayout).getChildAt(0) is AdManagerAdView)
    }

    @Test
    fun emptyAfterUnitFailsToLoadAndHomeLeavesAtOnce() {
        // An empty after id makes the stubbed load report a failure, so interstitialAfter stays
        // null.
        storeIds("unit/banner", "unit/before", "")
        val activity = startDownloads()
        assertNotNull(activity.preloadedAd)
        assertNull(activity.interstitialAfter)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        // With no after ad there is nothing to show, so the activity finishes without idling.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun premiumUserMakesNoAdRequests() {
        serve("""{"banner":"unit/banner","interstitialBefore":"unit/before","interstitialAfter":"unit/after"}""")
        // With premium set, the main screen makes no fetch, so no disposable and no stored key,
        // even though the server would answer.
        PremiumChecker.setPremiumForTest(app, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(0, main.disposables.size())
        assertFalse(prefs.contains(bannerKey))

        // The ids are stored by hand, so only the premium flag can explain why neither
        // interstitial is loaded.
        storeIds("unit/banner", "unit/before", "unit/after")
        val downloads = startDownloads()
        assertNull(downloads.preloadedAd)
        assertNull(downloads.interstitialAfter)
    }
}
