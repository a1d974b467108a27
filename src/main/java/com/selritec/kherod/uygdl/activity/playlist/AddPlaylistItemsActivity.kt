/*
 * Lets the user pick music and video items on the tabs of a ViewPager and add them to the Playlist
 * passed in the intent. The tab fragments report check changes through the listener callbacks.
 * Each checked item becomes a PlaylistItem in selectedItems, and selectedCount drives the toolbar
 * title. The select-all action toggles a whole tab, using one flag per tab. The done action
 * appends the selections to the playlist's items, saves them through PlaylistViewModel, and
 * reopens PlaylistItemsActivity with the updated playlist. The playlist must be read in onCreate
 * before any callback builds an item from its id.
 */
package com.selritec.kherod.uygdl.activity.playlist

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selritec.kherod.uygdl.PlaylistDatabase.Playlist
import com.selritec.kherod.uygdl.PlaylistDatabase.PlaylistViewModel
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.ExoplayerActivity
import com.selritec.kherod.uygdl.model.PlaylistItem
import unnamed.ItemsPagerAdapter
import unnamed.MusicFragment
import unnamed.MusicItem
import unnamed.MusicItemCheckListener
import unnamed.MusicItemClickListener
import unnamed.MusicPlaybackListener
import unnamed.PagerPageListener
import unnamed.PremiumChecker
import unnamed.VideoFragment
import unnamed.VideoItem
import unnamed.VideoItemCheckListener
import unnamed.VideoItemClickListener
import unnamed.VideoPlaybackListener
import unnamed.AddSearchListener

class AddPlaylistItemsActivity : AppCompatActivity(), MusicPlaybackListener, MusicItemCheckListener,
    VideoItemCheckListener, MusicItemClickListener, VideoItemClickListener,
    VideoPlaybackListener {

    /**
     * Created in onCreate; getCurrentFragment falls back to its currentFragment while the cached
     * one is null.
     */
    lateinit var pagerAdapter: ItemsPagerAdapter
    var playlist: Playlist? = null
    /**
     * Items already in the playlist, taken from the intent's Playlist in onCreate; the done action
     * appends selectedItems to this list and writes it back onto the playlist.
     */
    var playlistItems: ArrayList<PlaylistItem?>? = null
    /**
     * Cached tab fragment read through getCurrentFragment, which refills it from pagerAdapter only
     * while it is null.
     */
    @JvmField
    var currentFragment: Fragment? = null
    /**
     * Count shown in the toolbar, kept apart from selectedItems: check callbacks move it by one,
     * and select-all adds the tab's list size.
     */
    var selectedCount = 0
    val selectedItems: ArrayList<PlaylistItem?> = ArrayList()
    /**
     * Per-tab select-all state: when true, the next selectAll press on that tab clears its entries
     * instead of adding them.
     */
    var allMusicSelected = false
    var allVideosSelected = false
    lateinit var toolbarTextView: TextView
    lateinit var searchView: SearchView

    companion object {
        const val initialCount = 0
    }

    override fun onCreate(savedInstance: Bundle?) {
        // Runs before super.onCreate and setContentView, so any theme or locale these set is in
        // place before the layout is inflated.
        PremiumChecker.applyTheme(this)
        PremiumChecker.applyLanguage(this)
        super.onCreate(savedInstance)
        setContentView(R.layout.activity_add_playlist_items)

        // Same extra key that PlaylistItemsActivity reads and that the done action sends back; if
        // it is absent, playlist and playlistItems stay null.
        playlist = intent.getParcelableExtra("Playlist_items")
        playlist?.let {
            playlistItems = it.itemList()
        }
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbarTextView = findViewById(R.id.toolbar_txt)
        // Needs toolbarTextView assigned on the line above; shows the starting count of 0.
        updateToolbarTitle()
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        pagerAdapter = ItemsPagerAdapter(this, supportFragmentManager)
        val pager: ViewPager = findViewById(R.id.view_pager)
        pager.adapter = pagerAdapter
        // May be null if the adapter has no current fragment yet; getCurrentFragment asks the
        // adapter again later.
        currentFragment = pagerAdapter.currentFragment
        pager.addOnPageChangeListener(PagerPageListener(this))
        val tabs: TabLayout = findViewById(R.id.tabs)
        tabs.setupWithViewPager(pager)
    }

    /**
     * On check, adds a music entry with the playlist id, the track's name, duration and path, and
     * flag true for music. On uncheck, removes every music entry whose path and name both match.
     */
    override fun onMusicItemChecked(musicItem: MusicItem?, checked: Boolean) {
        if (checked) {
            val item = PlaylistItem(playlist!!.id.toInt(), musicItem!!.name, musicItem.duration,
                musicItem.path, true)
            selectedItems.add(item)
            selectedCount++
        } else {
            selectedItems.iterator().also {
                while (it.hasNext()) {
                    val next = it.next()
                    if (next!!.isMusic && next.path == musicItem!!.path && next.name == musicItem.name) {
                        it.remove()
                    }
                }
            }
            selectedCount--
        }
        updateToolbarTitle()
    }

    /**
     * Same as the music callback, except entries carry flag false and a duration formatted by
     * PremiumChecker.formatDuration, and matching uses videoItem.video.
     */
    override fun onVideoItemChecked(videoItem: VideoItem?, checked: Boolean) {
        if (checked) {
            addVideoItem(videoItem)
            selectedCount++
        } else {
            selectedItems.iterator().also {
                while (it.hasNext()) {
                    val next = it.next()
                    if (!next!!.isMusic && (next.path == videoItem!!.video.path && next.name == videoItem.video.name)) {
                        it.remove()
                    }
                }
            }
            selectedCount--
        }
        updateToolbarTitle()
    }

    /**
     * Clicks do nothing here; only check changes alter the selection.
     */
    override fun onMusicItemClicked(musicItem: MusicItem?) {}
    override fun onVideoItemClicked(videoItem: VideoItem?) {}

    /**
     * Opens the player and finishes this screen, so the current selection is discarded without
     * saving.
     */
    override fun playMusicUrl(url: String?) {
        val intent = Intent(this, ExoplayerActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
        finish()
    }

    override fun playVideoUrl(url: String?) {
        val intent = Intent(this, ExoplayerActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
        finish()
    }

    /**
     * Adds an entry without touching selectedCount; callers adjust it themselves, and select-all
     * adds items.size once for the whole tab.
     */
    fun addVideoItem(videoItem: VideoItem?) {
        val playlistId = playlist!!.id.toInt()
        val video = videoItem!!.video
        val item = PlaylistItem(playlistId, video.name,
            PremiumChecker.formatDuration(video.duration), videoItem.video.path, false)
        selectedItems.add(item)
    }

    /**
     * Removes every music entry and decrements selectedCount once per removal. Example: with 3
     * music and 2 video entries and a count of 5, 2 entries remain and the count is 2.
     */
    fun removeMusicItems() {
        selectedItems.iterator().also {
            while (it.hasNext()) {
                val next = it.next()
                if (next!!.isMusic) {
                    it.remove()
                    selectedCount--
                }
            }
        }
    }

    /**
     * Mirror of removeMusicItems for entries with isMusic false.
     */
    fun removeVideoItems() {
        selectedItems.iterator().also {
            while (it.hasNext()) {
                val next = it.next()
                if (!next!!.isMusic) {
                    it.remove()
                    selectedCount--
                }
            }
        }
    }

    fun getCurrentFragment(): Fragment? {
        if (currentFragment == null) {
            currentFragment = pagerAdapter.currentFragment
        }
        return currentFragment
    }

    /**
     * Sets the checked flag on every item in the current tab's list, then calls
     * notifyDataSetChanged so the rows redraw. Items on the other tab are left alone. Any element
     * that is not a MusicItem is cast to VideoItem.
     */
    fun setItemsChecked(checked: Boolean) {
        val currentItems: List<*>? = when (val currentFragment = getCurrentFragment()) {
            is MusicFragment -> currentFragment.adapter.differ.currentList
            is VideoFragment -> currentFragment.adapter.differ.currentList
            else -> null
        }
        currentItems!!.forEach {
            when (it) {
                is MusicItem -> it.checked = checked
                else -> (it as VideoItem).checked = checked
            }
        }
        when (val currentFragment = getCurrentFragment()) {
            is MusicFragment -> currentFragment.adapter.notifyDataSetChanged()
            is VideoFragment -> currentFragment.adapter.notifyDataSetChanged()
        }
    }

    /**
     * The inflated menu also holds the done and selectAll items handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchItem = menu!!.findItem(R.id.search)
        searchView = searchItem.actionView as SearchView
        searchView.setSubmitButtonEnabled(true)
        searchView.queryHint = getString(R.string.search_hint)
        searchView.setOnQueryTextListener(AddSearchListener(this))
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.done -> {
                // ViewModelProvider(this) gives the instance scoped to this activity.
                val viewModel = ViewModelProvider(this)[PlaylistViewModel::class.java]
                // Selections are appended after the existing items, in the order they were
                // selected.
                playlistItems!!.addAll(selectedItems)
                playlist!!.items = playlistItems
                viewModel.update(playlist!!)
                // Sends the updated playlist under the same extra key, then finish() takes this
                // screen off the back stack.
                Intent(baseContext, PlaylistItemsActivity::class.java).apply {
                    this.putExtra("Playlist_items", playlist)
                    startActivity(this)
                }
                finish()
                return true
            }
            R.id.selectAll -> {
                // Toggles the selection of every item on the current tab
                if (getCurrentFragment() is MusicFragment) {
                    // Deselect path: clears the music entries and the flag, then unchecks the
                    // visible items.
                    if (allMusicSelected) {
                        removeMusicItems()
                        updateToolbarTitle()
                        allMusicSelected = false
                        setItemsChecked(false)
                    } else {
                        // Clears existing music entries first, so items checked one by one are not
                        // added twice. Example: 2 checked of 10 gives a count of 0 after removal,
                        // then 0 + 10 = 10 with 10 entries.
                        removeMusicItems()
                        val items = (getCurrentFragment() as MusicFragment).adapter.differ.currentList
                        selectedCount += items.size
                        allMusicSelected = true
                        items.forEach {
                            val musicItem = PlaylistItem(playlist!!.id.toInt(),
                                it.name, it.duration,
                                it.path, true
                            )
                            selectedItems.add(musicItem)
                        }
                        updateToolbarTitle()
                        setItemsChecked(true)
                    }
                } else if (getCurrentFragment() is VideoFragment) {
                    if (allVideosSelected) {
                        removeVideoItems()
                        updateToolbarTitle()
                        allVideosSelected = false
                        setItemsChecked(false)
                    } else {
                        // Same clear-then-add order as the music branch; addVideoItem leaves the
                        // count to the line above.
                        removeVideoItems()
                        val items = (getCurrentFragment() as VideoFragment).adapter.differ.currentList
                        selectedCount += items.size
                        allVideosSelected = true
                        items.forEach { videoItem ->
                            addVideoItem(videoItem)
                        }
                        updateToolbarTitle()
                        setItemsChecked(true)
                    }
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Formats R.string.toolbarTxt with selectedCount; it is called after each change to the count.
     */
    fun updateToolbarTitle() {
        toolbarTextView.text = String.format(
            getString(R.string.toolbarTxt), selectedCount)
    }
}
