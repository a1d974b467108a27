/*
 * Robolectric tests that drive MainActivity end to end against FakeMediaStore. Each test seeds
 * media rows, starts the activity through startMain and waits for a fragment to load. It then
 * clicks views, bottom-bar children or menu items and checks started intents, dialogs and list
 * contents. The store must be installed in setUp before any addMedia call or activity start, since
 * inserts and the app's queries both go through it. row forces a layout so that a view holder
 * exists before it is clicked.
 */
package com.selritec.kherod.uygdl.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.graphics.Insets
import androidx.core.view.*
import androidx.recyclerview.widget.*
import com.google.android.material.R.id.*
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.testutil.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import unnamed.*
import java.time.Duration

/**
 * The three media read permissions; startMain and the permission test grant them together as one
 * set.
 */
val MEDIA = arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)

/**
 * With grant false the media permissions stay ungranted, so the activity takes its
 * permission-request path; FOREGROUND_SERVICE_DATA_SYNC is granted either way, and setup() runs
 * the activity through create, start, resume and visible.
 */
fun startMain(grant: Boolean = true): MainActivity {
    // Clears the static fragment instances so callers read the fragment created by this activity,
    // not one left by an earlier test.
    VideosFragment.instance = null
    MusicFragment.instance = null
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions("android.permission.FOREGROUND_SERVICE_DATA_SYNC")
    if (grant) shadowOf(app).grantPermissions(*MEDIA)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Inserts through the app's content resolver, which reaches FakeMediaStore once installed; the row
 * has a path under /sdcard and a 65,000 ms duration, and the returned URI ends with the store's
 * id.
 */
fun addMedia(table: Uri, name: String): Uri =
    RuntimeEnvironment.getApplication().contentResolver.insert(table, FakeMediaStore.values(name, "/sdcard/$name", 65_000))!!

fun row(list: RecyclerView, i: Int): View {
    // RecyclerView binds holders only after a layout pass, and 1000x1000 px must be enough to hold
    // position i, otherwise findViewHolderForAdapterPosition gives null and the !! throws.
    list.measure(0, 0)
    list.layout(0, 0, 1000, 1000)
    return list.findViewHolderForAdapterPosition(i)!!.itemView
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() { FakeMediaStore.install() }

    @Test
    fun permissionSnackbarThenEmptyList() {
        // Without permissions the activity is expected to request them with request code 1.
        val a = startMain(grant = false)
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(1, request.requestCode)
        // A denial must show the give_permission snackbar; waitFor { true } idles the main looper
        // once so the snackbar appears.
        a.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { true }
        assertEquals(a.getString(R.string.give_permission), a.findViewById<TextView>(snackbar_text)!!.text.toString())
        // The snackbar action is clicked and 2 s are idled; the snackbar text must then be gone.
        a.findViewById<View>(snackbar_action)!!.performClick()
        shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(2))
        assertNull(a.findViewById(snackbar_text))

        // Grants first so the activity's own permission check passes in the callback; the empty
        // store then leaves the videos fragment showing its empty text.
        shadowOf(a.application).grantPermissions(*MEDIA)
        a.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { VideosFragment.instance?.emptyText?.visibility == View.VISIBLE }
    }

    @Test
    fun videosGridRefreshAndPlay() {
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "a.mp4")
        val a = startMain()
        val f = VideosFragment.instance!!
        waitFor { f.videos.size == 1 }

        // One toggle from the start state is expected to give a GridLayoutManager and the
        // bulleted-list icon.
        shadowOf(a).clickMenuItem(R.id.gridOrList)
        assertTrue(f.list!!.layoutManager is GridLayoutManager)
        assertEquals(R.drawable.ic_baseline_format_list_bulleted_24, shadowOf(a.gridOrListItem!!.icon).createdFromResId)

        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4")
        // onRefresh is called directly rather than by a swipe, so refreshing is set by hand; the
        // wait needs both the second video and the spinner cleared.
        a.binding.swipeRefresh.isRefreshing = true
        RefreshListener(a).onRefresh()
        waitFor { f.videos.size == 2 && !a.binding.swipeRefresh.isRefreshing }

        // Tapping row 0 must start ExoplayerActivity with that video's path in the "url" extra.
        row(f.list!!, 0).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(ExoplayerActivity::class.java.name to f.videos[0].path, play.component!!.className to play.getStringExtra("url"))
    }

    @Test
    fun listModeSearchFiltersVideosByName() {
        for (name in listOf("Beach.mp4", "Party.mp4", "Garden.mp4")) addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name)
        val a = startMain()
        val f = VideosFragment.instance!!
        waitFor { f.videos.size == 3 }
        // Two toggles bring the list back to list mode, where the search item must be visible.
        repeat(2) { shadowOf(a).clickMenuItem(R.id.gridOrList) }
        assertTrue(a.searchItem!!.isVisible)
        val search = a.searchItem!!.actionView as SearchView
        // "PART" must match only "Party.mp4", so the name filter is case-insensitive; "zzz"
        // matches nothing and an empty query restores all 3 rows.
        search.setQuery("PART", false)
        assertEquals(listOf("Party.mp4"), f.videos.map { it.name })
        assertEquals(1, f.list!!.adapter!!.itemCount)
        search.setQuery("zzz", false)
        assertEquals(0, f.list!!.adapter!!.itemCount)
        search.setQuery("", false)
        assertEquals(3, f.list!!.adapter!!.itemCount)
    }

    @Test
    fun bottomBarHomeAndBack() {
        val a = startMain()
        val nav = a.binding.bottomNavigation
        // Child 1 of the bottom bar opens the music fragment, and child 2 starts downloadActivity;
        // both back and the home menu item must return to videos.
        nav.getChildAt(1).performClick()
        assertSame(MusicFragment.instance, a.currentFragment)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.currentFragment is VideosFragment)
        nav.getChildAt(1).performClick()
        shadowOf(a).clickMenuItem(android.R.id.home)
        assertTrue(a.currentFragment is VideosFragment)
        nav.getChildAt(2).performClick()
        assertEquals(downloadActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // A fresh activity still on its first tab is expected to finish on back.
        val b = startMain()
        b.onBackPressedDispatcher.onBackPressed()
        assertTrue(b.isFinishing)
    }

    @Test
    fun musicPlayActionsAndPlaylists() {
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3")
        val a = startMain()
        a.binding.bottomNavigation.getChildAt(1).performClick()
        val f = MusicFragment.instance!!
        // A duration of 65,000 ms must display as "1:05", which is 65 s as minutes and seconds.
        waitFor { f.adapter.differ.currentList.size == 1 }
        assertEquals("1:05", f.adapter.differ.currentList[0].duration)
        val view = f.requireView()
        row(view.findViewById(R.id.mediaList)!!, 0).performClick()
        assertEquals("/sdcard/song.mp3", shadowOf(a).nextStartedActivity.getStringExtra("url"))
        // A long press must show the item actions dialog; the playlists button then swaps in
        // PlaylistFragment.
        row(view.findViewById(R.id.mediaList)!!, 0).performLongClick()
        assertTrue(a.itemActionsDialog!!.isShowing)
        view.findViewById<View>(R.id.playlistsButton)!!.performClick()
        assertTrue(a.currentFragment is PlaylistFragment)
    }

    @Test
    fun shareAndFavourite() {
        val uri = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "a.mp4")
        val a = startMain()
        val f = VideosFragment.instance!!
        waitFor { f.videos.size == 1 }
        // Long-presses row 0 before each action so the actions dialog is open again when the
        // action view is looked up.
        fun action(id: Int): TextView {
            row(f.list!!, 0).performLongClick()
            return a.mediaActionsDialog!!.findViewById(id)!!
        }
        action(R.id.shareMediaFile).performClick()
        // The started intent carries the send intent in EXTRA_INTENT; the media URI must appear
        // both as EXTRA_STREAM and as the first clip item, with the read-URI grant flag set.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(uri to uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) to send.clipData!!.getItemAt(0).uri)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Favourites are checked by file path; once the item is added, the same action must read
        // remove_from_favourite.
        action(R.id.AddToFavourite).performClick()
        assertTrue(a.playlistViewModel.isFavourite("/sdcard/a.mp4"))
        assertEquals(a.getString(R.string.remove_from_favourite), action(R.id.AddToFavourite).text.toString())
    }

    @Test
    fun insetsPadTheBar() {
        val nav = startMain().binding.bottomNavigation
        // A 48 px bottom system-bar inset must turn into 48 px of bottom padding on the bar.
        ViewCompat.dispatchApplyWindowInsets(nav, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, 48)).build())
        assertEquals(48, nav.paddingBottom)
    }
}
