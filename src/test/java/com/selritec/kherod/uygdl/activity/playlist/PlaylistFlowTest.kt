/*
 * Robolectric tests for the playlist screens, backed by a real Room database and by a
 * FakeMediaStore seeded with two songs and two clips. The database is reached through
 * PlaylistRoomDatabase's static INSTANCE and EXECUTOR. setUp clears the cached view-model factory
 * and static fragment instances, and closeDatabase closes and nulls the database after each test.
 * newPlaylist writes through the executor and blocks until the generated id is set on the object.
 * Screens are built from intents that carry the playlist under "Playlist_items", with row 0 of the
 * playlist list always Favourites in these assertions.
 */
package com.selritec.kherod.uygdl.activity.playlist

import com.selritec.kherod.uygdl.testutil.forgetViewModelFactory
import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.selritec.kherod.uygdl.PlaylistDatabase.Playlist
import com.selritec.kherod.uygdl.PlaylistDatabase.PlaylistRoomDatabase
import com.selritec.kherod.uygdl.PlaylistDatabase.PlaylistViewModel
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.MainActivity
import com.selritec.kherod.uygdl.model.PlaylistItem
import com.selritec.kherod.uygdl.testutil.FakeMediaStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.MediaRow
import unnamed.MusicFragment
import unnamed.PlaylistFragment
import unnamed.VideoFragment
import unnamed.VideosFragment

@RunWith(RobolectricTestRunner::class)
class PlaylistFlowTest {
    /**
     * Shared by setUp, newPlaylist, open and the fresh PlaylistViewModel.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        forgetViewModelFactory()
        VideosFragment.instance = null
        MusicFragment.instance = null
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_IMAGES)
        val store = FakeMediaStore.install()
        // 61,000 ms and 3,000 ms match the "1:01" and "0:03" durations used in hand-built
        // PlaylistItem values.
        store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FakeMediaStore.values("alpha song", "/m/alpha.mp3", 61000))
        store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FakeMediaStore.values("beta song", "/m/beta.mp3", 5000))
        store.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FakeMediaStore.values("cat clip", "/v/cat.mp4", 3000))
        store.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FakeMediaStore.values("dog clip", "/v/dog.mp4", 4000))
    }

    /** Static state outlives a test: close the Room file so the next one opens its own. */
    @After
    fun closeDatabase() {
        // Submits an empty task and blocks on it, so the executor has reached that task before the
        // database is closed.
        PlaylistRoomDatabase.EXECUTOR.submit {}.get()
        PlaylistRoomDatabase.INSTANCE?.close()
        PlaylistRoomDatabase.INSTANCE = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks the condition, fails with "timed out" after 5 s, and otherwise sleeps 10 ms before
     * idling, which gives background Room work time to post its results to the main looper.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    /**
     * Waits until a holder is bound at that position, then casts it to MediaRow for its name,
     * duration and check views.
     */
    private fun row(list: RecyclerView, position: Int): MediaRow {
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position) as MediaRow
    }

    /**
     * Depth-first search that tests the root first and returns the first matching view, or null;
     * the unchecked cast means a wrong T fails only where the caller uses the result.
     */
    private fun <T : View> find(root: View, test: (View) -> Boolean): T? {
        if (test(root)) @Suppress("UNCHECKED_CAST") return root as T
        if (root is ViewGroup) for (i in 0 until root.childCount) find<T>(root.getChildAt(i), test)?.let { return it }
        return null
    }

    /**
     * The id returned by insert is stored on the playlist object, so intents built from it carry
     * the database id; get() blocks until the insert has run.
     */
    private fun newPlaylist(name: String, vararg items: PlaylistItem): Playlist {
        val playlist = Playlist(name, false)
        playlist.items.addAll(items)
        PlaylistRoomDatabase.EXECUTOR.submit {
            playlist.id = PlaylistRoomDatabase.getDatabase(app).playlistDao().insert(playlist)
        }.get()
        return playlist
    }

    /**
     * Targets PlaylistItemsActivity; the add-items test retargets it with setClass.
     */
    private fun open(playlist: Playlist) = Intent(app, PlaylistItemsActivity::class.java).putExtra("Playlist_items", playlist)

    /** Main screen -> music tab -> Playlists button. */
    private fun playlistScreen(): Pair<MainActivity, PlaylistFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.bottomNavigation.getChildAt(1).performClick()
        idle()
        (main.currentFragment as MusicFragment).requireView().findViewById<View>(R.id.playlistsButton).performClick()
        idle()
        return main to main.currentFragment as PlaylistFragment
    }

    @Test
    fun createdPlaylistIsListedAndOpens() {
        val (main, fragment) = playlistScreen()
        fragment.binding.createButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        find<EditText>(dialog.window!!.decorView) { it is EditText }!!.setText("Road trip")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Favourites holds position 0, so the newly created playlist is expected at position 1.
        row(fragment.binding.list, 1).itemView.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(PlaylistItemsActivity::class.java.name, started.component!!.className)
        assertEquals("Road trip", started.getParcelableExtra<Playlist>("Playlist_items")!!.name)
    }

    @Test
    fun favouritesAreThereFromTheStartAndDeleteAllKeepsThem() {
        val (main, fragment) = playlistScreen()
        val first = row(fragment.binding.list, 0)
        // Favourites must exist from the start with "0 items", and its long press must not be
        // handled or open a dialog.
        assertEquals("Favourites" to "0 items", first.name.text.toString() to first.duration.text.toString())
        assertFalse(first.itemView.performLongClick())
        assertNull(ShadowDialog.getLatestDialog())
        // With no user playlists, delete-all must show "No playlist found"; once Solo exists, it
        // confirms through a dialog and must leave only Favourites, still holding its one item.
        shadowOf(main).clickMenuItem(R.id.deleteAllPlaylist)
        idle()
        assertNotNull(find<TextView>(main.window.decorView) { it is TextView && it.text.toString() == "No playlist found" })
        val favourites = main.playlistViewModel.getFavourites()
        // The item is tied to Favourites through its id, converted to Int.
        favourites.items.add(PlaylistItem(favourites.id.toInt(), "cat clip", "0:03", "/v/cat.mp4", false))
        main.playlistViewModel.update(favourites)
        newPlaylist("Solo")
        waitFor { fragment.playlists.size == 2 }
        shadowOf(main).clickMenuItem(R.id.deleteAllPlaylist)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { fragment.playlists.map { it.name to it.itemList().size } == listOf("Favourites" to 1) }
    }

    @Test
    fun itemsScreenSearchesPlaysAndHandsOffToAdd() {
        val playlist = newPlaylist("Mix", PlaylistItem(0, "alpha song", "1:01", "/m/alpha.mp3", true),
            PlaylistItem(0, "cat clip", "0:03", "/v/cat.mp4", false))
        val screen = Robolectric.buildActivity(PlaylistItemsActivity::class.java, open(playlist)).setup().get()
        assertEquals("Mix", screen.layoutBinding.toolbarTitle.text.toString())
        val list = screen.layoutBinding.recyclerView
        assertEquals(2, list.adapter!!.itemCount)
        // "CAT" must match only "cat clip" out of the two items.
        screen.searchView.setQuery("CAT", false)
        assertEquals(1, list.adapter!!.itemCount)
        row(list, 0).itemView.performClick()
        assertEquals("/v/cat.mp4", shadowOf(screen).nextStartedActivity.getStringExtra("url"))
        // The add button must start AddPlaylistItemsActivity with the same playlist id and finish
        // this screen.
        screen.layoutBinding.addButton.performClick()
        val add = shadowOf(screen).nextStartedActivity
        assertEquals(AddPlaylistItemsActivity::class.java.name, add.component!!.className)
        assertEquals(playlist.id, add.getParcelableExtra<Playlist>("Playlist_items")!!.id)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pickedItemsFromBothTabsAreSavedAndSurviveARestart() {
        val add = Robolectric.buildActivity(AddPlaylistItemsActivity::class.java,
            open(newPlaylist("Trip")).setClass(app, AddPlaylistItemsActivity::class.java)).setup().get()
        // Page 0 is the music tab and page 1 the videos tab; checking one song must show "1
        // selected".
        val music = add.pagerAdapter.getItem(0) as MusicFragment
        row(music.requireView().findViewById(R.id.mediaList), 0).check.performClick()
        assertEquals("1 selected", add.toolbarTextView.text.toString())
        add.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        val videos = add.pagerAdapter.getItem(1) as VideoFragment
        assertSame(videos, add.getCurrentFragment())
        waitFor { videos.adapter.itemCount == 2 }
        // selectAll on the videos tab adds both clips: 1 song plus 2 clips gives "3 selected".
        shadowOf(add).clickMenuItem(R.id.selectAll)
        assertEquals("3 selected", add.toolbarTextView.text.toString())
        // Filtering down to "dog" before done must not drop the hidden cat clip, so the saved
        // playlist still has 3 items.
        add.searchView.setQuery("dog", false)
        waitFor { videos.adapter.itemCount == 1 }
        shadowOf(add).clickMenuItem(R.id.done)
        val screen = Robolectric.buildActivity(PlaylistItemsActivity::class.java, shadowOf(add).nextStartedActivity).setup().get()
        assertEquals(3, screen.layoutBinding.recyclerView.adapter!!.itemCount)

        // Closing the database and reading through a fresh PlaylistViewModel checks that the items
        // were stored, not only held in memory; filtering out read-only playlists skips
        // Favourites.
        closeDatabase()
        var saved: List<Playlist>? = null
        PlaylistViewModel(app).playlists.observeForever { saved = it }
        waitFor { saved != null }
        assertEquals(listOf("alpha song", "cat clip", "dog clip"), saved!!.single { !it.readOnly }.itemList().map { it.name })
    }

    @Test
    fun favouriteToggleFillsAndEmptiesTheReadOnlyPlaylist() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = (main.currentFragment as VideosFragment).list!!
        // The first press of AddToFavourite must add cat.mp4 to the read-only Favourites, and the
        // second press must remove it again.
        row(list, 0).itemView.performLongClick()
        main.mediaActionsDialog!!.findViewById<View>(R.id.AddToFavourite)!!.performClick()
        waitFor { main.playlistViewModel.isFavourite("/v/cat.mp4") }
        val favourites = main.playlistViewModel.getFavourites()
        assertTrue(favourites.readOnly)
        val screen = Robolectric.buildActivity(PlaylistItemsActivity::class.java, open(favourites)).setup().get()
        // A read-only playlist's items screen must hide the add button.
        assertEquals(View.GONE, screen.layoutBinding.addButton.visibility)

        row(list, 0).itemView.performLongClick()
        main.mediaActionsDialog!!.findViewById<View>(R.id.AddToFavourite)!!.performClick()
        waitFor { !main.playlistViewModel.isFavourite("/v/cat.mp4") }
    }

    @Test
    fun blankNameCreatesNothingAndLongPressDeletesOnlyThatPlaylist() {
        newPlaylist("Keep")
        newPlaylist("Drop")
        val (_, fragment) = playlistScreen()
        fragment.binding.createButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        row(fragment.binding.list, 2).itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { fragment.playlists.map { it.name } == listOf("Favourites", "Keep") }
    }
}
