package com.selritec.kherod.uygdl.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R.id.snackbar_action
import com.google.android.material.R.id.snackbar_text
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.testutil.FakeMediaStore
import com.selritec.kherod.uygdl.testutil.waitFor
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.MusicFragment
import unnamed.PlaylistFragment
import unnamed.RefreshListener
import unnamed.VideosFragment
import java.time.Duration

val MEDIA = arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)

fun startMain(grant: Boolean = true): MainActivity {
    VideosFragment.instance = null
    MusicFragment.instance = null
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions("android.permission.FOREGROUND_SERVICE_DATA_SYNC")
    if (grant) shadowOf(app).grantPermissions(*MEDIA)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun addMedia(table: Uri, name: String): Uri =
    RuntimeEnvironment.getApplication().contentResolver.insert(table, FakeMediaStore.values(name, "/sdcard/$name", 65_000))!!

fun row(list: RecyclerView, i: Int): View {
    val spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
    list.measure(spec, spec)
    list.layout(0, 0, 1000, 1000)
    return list.findViewHolderForAdapterPosition(i)!!.itemView
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        FakeMediaStore.install()
    }

    @Test
    fun permissionDeniedShowsSnackbarThenGrantedShowsEmptyVideos() {
        val a = startMain(grant = false)
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(1, request.requestCode)
        a.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(a.getString(R.string.give_permission), a.findViewById<TextView>(snackbar_text)!!.text.toString())
        a.findViewById<View>(snackbar_action)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(a.findViewById(snackbar_text))

        shadowOf(a.application).grantPermissions(*MEDIA)
        a.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { VideosFragment.instance?.emptyText?.visibility == View.VISIBLE }
        assertSame(VideosFragment.instance, a.currentFragment)
        assertTrue(VideosFragment.instance!!.videos.isEmpty())
    }

    @Test
    fun videosListSwitchesToGridRefreshesAndPlaysTappedFile() {
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "a.mp4")
        val a = startMain()
        val f = VideosFragment.instance!!
        waitFor { f.videos.size == 1 }
        assertEquals("a.mp4", f.videos[0].name)
        assertEquals(65_000L, f.videos[0].duration)

        shadowOf(a).clickMenuItem(R.id.gridOrList)
        assertTrue(f.list!!.layoutManager is GridLayoutManager)
        assertEquals(R.drawable.ic_baseline_format_list_bulleted_24, shadowOf(a.gridOrListItem!!.icon).createdFromResId)

        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4")
        a.binding.swipeRefresh.isRefreshing = true
        RefreshListener(a).onRefresh()
        waitFor { f.videos.size == 2 && !a.binding.swipeRefresh.isRefreshing }

        row(f.list!!, 0).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(ExoplayerActivity::class.java.name, play.component!!.className)
        assertEquals(f.videos[0].path, play.getStringExtra("url"))
    }

    @Test
    fun bottomBarSwitchesFragmentsHomeAndBackReturnToVideos() {
        val a = startMain()
        val nav = a.binding.bottomNavigation
        nav.getChildAt(1).performClick()
        assertSame(MusicFragment.instance, a.currentFragment)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.currentFragment is VideosFragment)
        nav.getChildAt(1).performClick()
        shadowOf(a).clickMenuItem(android.R.id.home)
        assertTrue(a.currentFragment is VideosFragment)
        assertFalse(a.isFinishing)
        nav.getChildAt(2).performClick()
        assertEquals(downloadActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        val b = startMain()
        b.onBackPressedDispatcher.onBackPressed()
        assertTrue(b.isFinishing)
    }

    @Test
    fun musicListPlaysOpensItemActionsAndPlaylists() {
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3")
        val a = startMain()
        a.binding.bottomNavigation.getChildAt(1).performClick()
        val f = MusicFragment.instance!!
        waitFor { f.adapter.differ.currentList.size == 1 }
        assertEquals("1:05", f.adapter.differ.currentList[0].duration)
        val list = f.requireView().findViewById<RecyclerView>(R.id.mediaList)!!
        row(list, 0).performClick()
        assertEquals("/sdcard/song.mp3", shadowOf(a).nextStartedActivity.getStringExtra("url"))
        row(list, 0).performLongClick()
        waitFor { a.itemActionsDialog?.isShowing == true }
        f.requireView().findViewById<View>(R.id.playlistsButton)!!.performClick()
        assertTrue(a.currentFragment is PlaylistFragment)
    }

    @Test
    fun mediaActionsShareTheUriAndToggleFavourite() {
        val uri = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "a.mp4")
        val a = startMain()
        val f = VideosFragment.instance!!
        waitFor { f.videos.size == 1 }
        row(f.list!!, 0).performLongClick()
        a.mediaActionsDialog!!.findViewById<View>(R.id.shareMediaFile)!!.performClick()
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        row(f.list!!, 0).performLongClick()
        a.mediaActionsDialog!!.findViewById<View>(R.id.AddToFavourite)!!.performClick()
        waitFor { a.playlistViewModel.isFavourite("/sdcard/a.mp4") }
        row(f.list!!, 0).performLongClick()
        val like = a.mediaActionsDialog!!.findViewById<TextView>(R.id.AddToFavourite)!!
        assertEquals(a.getString(R.string.remove_from_favourite), like.text.toString())
    }

    @Test
    fun windowInsetsPadTheBottomBar() {
        val nav = startMain().binding.bottomNavigation
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(nav, insets)
        assertEquals(48, nav.paddingBottom)
    }
}
