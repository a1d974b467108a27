/*
 * Runs downloadActivity's download flow end to end under Robolectric against a local HTTP server
 * that serves a fixed random payload. setUp starts the server, installs FakeMediaStore, resets the
 * view model factory and launches the activity. Each test types a URL and a name into the
 * new-download dialog, then polls the adapter rows, the files on disk and the MediaStore rows
 * while pumping the main looper. The shared gate holds "slow" transfers at the halfway mark until
 * a test releases it.
 */
package com.selritec.kherod.uygdl.Downloader

import com.selritec.kherod.uygdl.testutil.forgetViewModelFactory
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.downloadActivity
import com.selritec.kherod.uygdl.model.ActiveDownload
import com.selritec.kherod.uygdl.testutil.FakeMediaStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    /**
     * The seed 7 makes every run serve the same 262144 bytes, and half is 131072, the point where
     * slow transfers stop.
     */
    private val payload = Random(7).nextBytes(256 * 1024)
    private val half = payload.size / 2
    private val gate = CountDownLatch(1)
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var media: FakeMediaStore
    private lateinit var activity: downloadActivity

    /** Serves [payload] with Range support; "slow" paths send the first half in steps, then wait for [gate]; "broken" ones drop the connection there and refuse the resume. */
    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            try {
                // A path ending in missing.mp4 always gets a 404. A broken path gets a 404 only on
                // a Range resume, so its first attempt starts and then fails.
                if (ex.requestURI.path.endsWith("missing.mp4") || ex.requestURI.path.contains("broken") && ex.requestHeaders.containsKey("Range")) {
                    ex.sendResponseHeaders(404, -1)
                    return@createContext
                }
                // Only the open-ended form "bytes=N-" is parsed. For example, "bytes=131072-"
                // gives a 206 with Content-Range bytes 131072-262143/262144 and a 131072-byte
                // body.
                val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${payload.size - 1}/${payload.size}")
                ex.sendResponseHeaders(if (from > 0) 206 else 200, (payload.size - from).toLong())
                val out = ex.responseBody
                var at = from
                // Only a fresh slow request is throttled: 8 chunks of 16384 bytes with 40 ms
                // between them reach half in about 320 ms, which leaves time to observe progress.
                if (ex.requestURI.path.contains("slow") && from == 0) {
                    while (at < half) {
                        out.write(payload, at, 16 * 1024); out.flush(); at += 16 * 1024; Thread.sleep(40)
                    }
                    // Returning here closes the exchange after half of the declared length, which
                    // the client sees as a dropped connection.
                    if (ex.requestURI.path.contains("broken")) return@createContext
                    // The wait is bounded at 20 seconds, so a test that never counts the gate down
                    // cannot block a server thread indefinitely.
                    gate.await(20, TimeUnit.SECONDS)
                }
                out.write(payload, at, payload.size - at)
            } catch (e: Exception) {
            } finally {
                ex.close()
            }
        }
        // The cached pool lets a gated exchange and a resume request be served at the same time.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        media = FakeMediaStore.install()
        forgetViewModelFactory()
        activity = Robolectric.buildActivity(downloadActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        gate.countDown()
        NewDownloaderManager.closeAllFetchSystems()
        server.stop(0)
    }

    private fun start(url: String, name: String) {
        shadowOf(activity).clickMenuItem(R.id.donwload_btn)
        activity.urlEditText!!.setText(url)
        activity.fileNameView!!.setText(name)
        activity.startButton!!.performClick()
    }

    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            // Each round idles the main looper for 20 ms so that posted UI work runs. The
            // 15-second deadline fails the test with the given label.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun rows(): List<ActiveDownload> = activity.adapter!!.downloads
    private fun dir() = File(unnamed.DefaultLocation.path)
    private fun file(name: String) = File(dir(), name)

    /** Completion stores the file in MediaStore before it removes the row. */
    private fun saved(name: String) = media.rows["video/media"].orEmpty().any { it.getAsString("_data") == file(name).path }

    /** Opens the row's options sheet through the list, as a tap does, and returns it. */
    private fun options(): TextView {
        val list = activity.binding!!.recycleView
        // Under Robolectric the RecyclerView has no size until it is measured and laid out, and
        // only then is there a holder at position 0 to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return activity.optionsBinding!!.playPause
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun downloadShowsProgressThenWritesTheBytesAndLandsInMediaStore() {
        start("$base/slow/clip.mp4", "clip.mp4")
        waitUntil("progress row") { rows().singleOrNull()?.let { it.statues == "ACTIVE" && it.progress > 0 } == true }
        // The gate is released only after progress has been seen, so the assertions cover the
        // in-flight state.
        gate.countDown()
        waitUntil("row leaves the list") { rows().isEmpty() && activity.binding!!.noActiveDownload.visibility == View.VISIBLE }
        assertArrayEquals(payload, file("clip.mp4").readBytes())
        assertEquals(listOf(file("clip.mp4").path), media.rows["video/media"]!!.map { it.getAsString("_data") })
    }

    @Test
    fun secondDownloadOfTheSameNameGetsANumberedName() {
        dir().mkdirs()
        // The existing clip.mp4 must stay untouched while the new download takes the name
        // clip1.mp4.
        file("clip.mp4").writeText("first")
        start("$base/clip.mp4", "clip.mp4")
        waitUntil("numbered file saved") { saved("clip1.mp4") && rows().isEmpty() }
        assertArrayEquals(payload, file("clip1.mp4").readBytes())
        assertEquals("first", file("clip.mp4").readText())
    }

    @Test
    fun pauseKeepsThePartialFileAndResumeFinishesIt() {
        start("$base/slow/clip.mp4", "clip.mp4")
        // Waits for exactly the gated first half on disk and for a download id other than -1
        // before pausing.
        waitUntil("first half") { file("clip.mp4").length() == half.toLong() && rows().singleOrNull()?.downloadId?.let { it != -1 } == true }
        options().performClick()
        waitUntil("paused row") { rows().single().isPaused }
        assertEquals("PAUSED", rows().single().statues)
        assertEquals(half.toLong(), file("clip.mp4").length())

        assertEquals(activity.getString(R.string.resume), options().text.toString())
        // Resuming relies on the server's Range branch: the file grows from 131072 bytes to the
        // full 262144.
        options().performClick()
        waitUntil("finished") { saved("clip.mp4") && rows().isEmpty() }
        assertArrayEquals(payload, file("clip.mp4").readBytes())
    }

    @Test
    fun cancelRemovesTheRowAndTheFile() {
        start("$base/slow/clip.mp4", "clip.mp4")
        waitUntil("running") { file("clip.mp4").length() > 0 && rows().singleOrNull()?.downloadId?.let { it != -1 } == true }
        options()
        activity.optionsBinding!!.cancelDownload.performClick()
        waitUntil("row removed") { rows().isEmpty() }
        assertFalse(file("clip.mp4").exists())
    }

    @Test
    fun notFoundMarksTheRowErrorAndReportsIt() {
        start("$base/missing.mp4", "missing.mp4")
        System.gc() // the manager holds its callback weakly; the screen must keep it reachable
        waitUntil("error row") { rows().singleOrNull()?.statues == "ERROR" }
        waitUntil("error snackbar") { texts(activity.window.decorView).any { it.contains("HTTP_NOT_FOUND") } }
    }

    @Test
    fun failedDownloadHandsBackTheNotification() {
        start("$base/slow/broken.mp4", "broken.mp4")
        // The first wait shows that the download took the active id. After the failure that id
        // must be back at -1.
        waitUntil("notification owned") { unnamed.DownloadPrefsHelper.getActiveDownloadId(activity) != -1L }
        waitUntil("error row") { rows().singleOrNull()?.statues == "ERROR" }
        assertEquals(-1L, unnamed.DownloadPrefsHelper.getActiveDownloadId(activity))
    }

    @Test
    fun googleHostedUrlsUseTheSingleConnectionPool() {
        start("$base/googleusercontent.com/clip.mp4", "clip.mp4")
        val fetch = activity.downloaderManager!!.currentFetch
        assertTrue(NewDownloaderManager.isGoogleFetch(fetch))
        waitUntil("google download done") { saved("clip.mp4") && rows().isEmpty() }
        assertArrayEquals(payload, file("clip.mp4").readBytes())

        start("$base/other.mp4", "other.mp4")
        assertEquals(NewDownloaderManager.getStaticFetch(), activity.downloaderManager!!.currentFetch)
    }

    /** One download at a time: the manager follows a single database row. */
    @Test
    fun fileNamesAreCleanedBeforeSaving() {
        // These cases check four rules: reserved characters become underscores, a reserved device
        // name gains _safe, trailing dots are removed, and a 304-character name is cut to 255
        // characters while keeping .mp4.
        val cases = mapOf("a<b>.mp4" to "a_b_.mp4", "CON.mp4" to "CON_safe.mp4", "clip.mp4.." to "clip.mp4",
            "x".repeat(300) + ".mp4" to "x".repeat(251) + ".mp4")
        for ((typed, cleaned) in cases) {
            // Each case is a separate download. Waiting for saved before the next start keeps only
            // one download in flight.
            start("$base/clip.mp4", typed)
            waitUntil("saved as $cleaned") { saved(cleaned) }
            assertArrayEquals(cleaned, payload, file(cleaned).readBytes())
        }
    }
}
