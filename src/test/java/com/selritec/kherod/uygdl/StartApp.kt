/*
 * Starts MainActivity under Robolectric with native graphics, two fake videos, the media
 * permissions granted, and a local status server on port 8089 fed from tools/status.json. Once the
 * fragment container shows text, it prints the toolbar title, the bottom bar icons with the
 * selected one marked, and the visible row texts. It then renders the decor view into
 * target/screen.png.
 */
package com.selritec.kherod.uygdl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selritec.kherod.uygdl.activity.MainActivity
import com.selritec.kherod.uygdl.activity.MEDIA
import com.selritec.kherod.uygdl.activity.addMedia
import com.selritec.kherod.uygdl.testutil.FakeMediaStore
import com.selritec.kherod.uygdl.testutil.waitFor
import java.io.File
import java.nio.file.Paths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.StatusServer

/** The README's start command: MainActivity under Robolectric, its screen printed and saved as PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The server is stopped in finally, so port 8089 is freed even when a later step throws.
        val server = StatusServer.start(Paths.get("tools/status.json"), 8089)
        try {
            FakeMediaStore.install()
            addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Holiday.mp4")
            addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Birthday.mp4")
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*MEDIA)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = activity.window.decorView
            // Waits until the container shows at least one visible, non-empty text, because the
            // rows arrive after setup returns.
            waitFor { texts(root.findViewById<RecyclerView>(R.id.fragmentContainer)).isNotEmpty() }
            println("Toolbar title: " + activity.binding.toolbarTitle.text)
            println("Bottom bar: " + activity.binding.bottomNavigation.models.joinToString {
                activity.resources.getResourceEntryName(it.icon) +
                    if (it.id == activity.binding.bottomNavigation.selectedId) " (selected)" else ""
            })
            println("List rows: " + texts(activity.binding.fragmentContainer).joinToString(" | "))
            // The bitmap takes the decor view's laid-out size, so it is created only after setup
            // and the wait. PNG is lossless, so the quality value 100 has no effect.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved: target/screen.png")
        } finally {
            server.stop(0)
        }
    }

    /**
     * Collects only non-empty texts of views that are shown, descending through every ViewGroup.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() && view.isShown }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
