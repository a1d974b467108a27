/*
 * Checks downloadActivity's screen behaviour under Robolectric: list ordering from preferences,
 * the helpers and validation of the new-download dialog, VIEW and anime intents, the options sheet
 * driving pause, resume and cancel, and leaving the screen. A raw socket server keeps every
 * transfer running, so states can be observed mid-download. Each test resets the view model
 * factory first and closes all fetch systems afterwards. The helpers pump the main looper while
 * polling and lay out the list so that its first row can be tapped.
 */
package com.selritec.kherod.uygdl.activity

import com.selritec.kherod.uygdl.testutil.forgetViewModelFactory
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.selritec.kherod.uygdl.Database.DatabaseHelper
import com.selritec.kherod.uygdl.Database.Repo
import com.selritec.kherod.uygdl.Downloader.NewDownloaderManager
import com.selritec.kherod.uygdl.R
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    // Answers every request with a huge body sent slowly, so a transfer stays running
    private val server = ServerSocket(0).also { s ->
        thread(isDaemon = true) {
            // runCatching absorbs the accept failure raised when stop() closes the socket, and the
            // isClosed check then ends the loop.
            while (!s.isClosed) runCatching {
                val c = s.accept()
                thread(isDaemon = true) {
                    runCatching {
                        val out = c.getOutputStream()
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000000\r\n\r\n".toByteArray())
                        // Sends 2048 zero bytes every 50 ms, about 40 KB per second against a
                        // declared 100000000-byte body, so a transfer stays running for the whole
                        // test. The loop ends only when a write fails.
                        while (true) { out.write(ByteArray(2048)); out.flush(); Thread.sleep(50) }
                    }
                    c.close()
                }
            }
        }
    }
    /**
     * Port 0 lets the system choose a free port, which is read back here.
     */
    private val base = "http://127.0.0.1:${server.localPort}"

    @Before
    fun freshViewModelFactory() {
        forgetViewModelFactory()
    }

    @After
    fun stop() {
        NewDownloaderManager.closeAllFetchSystems()
        server.close()
    }

    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            // Sleeps first so that background work can post its results, then runs up to 20 ms of
            // main-looper tasks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun start(intent: Intent? = null): downloadActivity {
        val a = Robolectric.buildActivity(downloadActivity::class.java, intent).setup().get()
        // Runs the work posted during setup before the test inspects the activity.
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    private fun names(a: downloadActivity) = a.adapter!!.downloads.map { it.fileName }

    private fun shows(v: View, text: String): Boolean =
        (v is TextView && v.text.toString() == text) ||
            (v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) })

    /**
     * Opens the dialog through the toolbar action on every call, then overwrites both fields.
     */
    private fun fill(a: downloadActivity, url: String, name: String) {
        shadowOf(a).clickMenuItem(R.id.donwload_btn)
        a.urlEditText!!.setText(url)
        a.fileNameView!!.text = name
    }

    private fun dialogView(a: downloadActivity, id: Int) = a.downloadDialog!!.findViewById<View>(id)!!

    private fun tapRow(a: downloadActivity) {
        val rv = a.binding!!.recycleView
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    @Test
    fun listShowsRowsInPreferenceOrderAndResorts() {
        val a = start()
        waitUntil { a.binding!!.noActiveDownload.visibility == View.VISIBLE }
        val repo = Repo(app)
        // Each triple is name, size and time added. The first expected order b, c, a is time added
        // 3, 2, 1, and size descending gives a 300, c 200, b 100.
        listOf(Triple("b.mp4", 100L, 3L), Triple("a.mp4", 300L, 1L), Triple("c.mp4", 200L, 2L)).forEach { (n, size, t) ->
            val id = DatabaseHelper.insertNewActiveDownloadOnDatabase(app, repo, "$base/$n", "/x/$n", "/x", n, false)
            repo.updateDownload(repo.getActiveDownload(id).apply { setSize(size); setTimeAdded(t) })
        }
        waitUntil { names(a) == listOf("b.mp4", "c.mp4", "a.mp4") }
        assertEquals(View.GONE, a.binding!!.noActiveDownload.visibility)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit() writes synchronously, and the waits check that the screen adopts the new
        // order_by value without a restart.
        prefs.edit().putString("order_by", "ORDER_BY_NAME_ASC").commit()
        waitUntil { names(a) == listOf("a.mp4", "b.mp4", "c.mp4") }
        prefs.edit().putString("order_by", "ORDER_BY_SIZE_DESC").commit()
        waitUntil { names(a) == listOf("a.mp4", "c.mp4", "b.mp4") }
    }

    @Test
    fun newDownloadDialogFillsChecksAndStarts() {
        val a = start()
        shadowOf(a).clickMenuItem(R.id.donwload_btn)
        assertTrue(a.downloadDialog!!.isShowing)
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("url", "$base/media/clip.mp4"))
        dialogView(a, R.id.fromClipboard).performClick()
        assertEquals("$base/media/clip.mp4", a.urlEditText!!.text.toString())
        // auto takes the name from the URL's last path segment, so .../media/clip.mp4 gives
        // clip.mp4.
        dialogView(a, R.id.auto).performClick()
        assertEquals("clip.mp4", a.fileNameView!!.text.toString())

        // An empty URL must show error2 and an empty name must show error3, and neither case adds
        // a row.
        a.urlEditText!!.setText("")
        dialogView(a, R.id.startDownloadBtn).performClick()
        waitUntil { shows(a.window.decorView, a.getString(R.string.error2)) }
        fill(a, "$base/media/clip.mp4", "")
        dialogView(a, R.id.startDownloadBtn).performClick()
        waitUntil { shows(a.window.decorView, a.getString(R.string.error3)) }
        assertTrue(names(a).isEmpty())

        fill(a, "$base/media/clip.mp4", "My clip")
        dialogView(a, R.id.startDownloadBtn).performClick()
        // The typed "My clip" is listed as "My clip.mp4", and a successful start closes the
        // dialog.
        waitUntil { names(a) == listOf("My clip.mp4") }
        assertEquals("$base/media/clip.mp4", a.adapter!!.downloads[0].url)
        assertFalse(a.downloadDialog!!.isShowing)
    }

    @Test
    fun viewAndAnimeIntentsOpenTheDialog() {
        val v = start(Intent(Intent.ACTION_VIEW, Uri.parse("$base/media/movie.mkv")))
        assertTrue(v.downloadDialog!!.isShowing)
        assertEquals("$base/media/movie.mkv", v.urlEditText!!.text.toString())
        assertEquals("movie.mkv", v.fileNameView!!.text.toString())
        dialogView(v, R.id.startDownloadBtn).performClick()
        waitUntil { names(v) == listOf("movie.mkv") }
        // A download started from a VIEW intent is flagged isExternal.
        assertTrue(v.adapter!!.downloads[0].isExternal)

        val a = start(Intent("download.anime.action").putExtra("anime_url", "$base/ep1.mp4").putExtra("anime_file_name", "ep1.mp4")
            .putExtra("animeName", "Show"))
        assertTrue(a.downloadDialog!!.isShowing)
        assertEquals("ep1.mp4", a.fileNameView!!.text.toString())
        dialogView(a, R.id.startDownloadBtn).performClick()
        // Starting an anime download broadcasts anime.saveData with the saved path and the show
        // name, and single() also requires that it was sent exactly once.
        val sent = shadowOf(app).broadcastIntents.single { it.action == "anime.saveData" }
        assertTrue(sent.getStringExtra("animePath")!!.endsWith("/ep1.mp4"))
        assertEquals("Show", sent.getStringExtra("animeName"))
    }

    @Test
    fun optionsPauseResumeAndCancelReachTheEngine() {
        val a = start()
        fill(a, "$base/run.mp4", "run.mp4")
        dialogView(a, R.id.startDownloadBtn).performClick()
        waitUntil { a.adapter!!.downloads.firstOrNull()?.statues == "ACTIVE" }
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Exactly one notification exists while the transfer runs, and its title is the file name.
        assertEquals("run.mp4", notes.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))

        tapRow(a)
        assertEquals(a.getString(R.string.pause), a.optionsBinding!!.playPause.text.toString())
        a.optionsBinding!!.playPause.performClick()
        waitUntil { a.adapter!!.downloads[0].statues == "PAUSED" }
        // Choosing pause also closes the sheet, and the same notification switches its text to the
        // paused string.
        assertFalse(a.optionsDialog!!.isShowing)
        assertEquals(a.getString(R.string.dl_notification_paused),
            notes.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        tapRow(a)
        assertEquals(a.getString(R.string.resume), a.optionsBinding!!.playPause.text.toString())
        a.optionsBinding!!.playPause.performClick()
        waitUntil { a.adapter!!.downloads[0].statues == "ACTIVE" }

        tapRow(a)
        a.optionsBinding!!.cancelDownload.performClick()
        waitUntil { a.adapter!!.downloads.isEmpty() }
        // Cancelling removes the notification along with the row.
        assertTrue(notes.allNotifications.isEmpty())
    }

    @Test
    fun unstartedRowOffersNoPlayPause() {
        val a = start()
        // The row is inserted directly into the database without starting the engine, so its sheet
        // must hide play/pause.
        DatabaseHelper.insertNewActiveDownloadOnDatabase(app, Repo(app), "$base/q.mp4", "/x/q.mp4", "/x", "q.mp4", false)
        waitUntil { names(a) == listOf("q.mp4") }
        tapRow(a)
        assertTrue(a.optionsDialog!!.isShowing)
        assertEquals(View.GONE, a.optionsBinding!!.playPause.visibility)
    }

    @Test
    fun homeAndBackLeaveTheScreen() {
        val a = start()
        shadowOf(a).clickMenuItem(android.R.id.home)
        // Home starts MainActivity and finishes this screen. Back after a VIEW-intent start
        // finishes without launching anything.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)

        // The test only backs out of the screen the intent opens, so this URL is never downloaded.
        val v = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://cdn.example.org/movie.mp4")))
        v.onBackPressedDispatcher.onBackPressed()
        assertTrue(v.isFinishing)
        assertEquals(null, shadowOf(v).nextStartedActivity)
    }
}
