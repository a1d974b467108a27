/*
 * Shows the items of the Playlist passed in the intent in a RecyclerView through ItemAdapter. The
 * toolbar shows the playlist's name, and an add button is hidden for read-only playlists. The
 * button's clicks go to LayoutClickListener, and search queries go to PlaylistSearchListener; both
 * receive this activity. The view model is obtained last in onCreate.
 */
package com.selritec.kherod.uygdl.activity.playlist

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.selritec.kherod.uygdl.PlaylistDatabase.Playlist
import com.selritec.kherod.uygdl.PlaylistDatabase.PlaylistViewModel
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.model.PlaylistItem
import unnamed.ActivityPlaylistItemsBinding
import unnamed.BindingInflater
import unnamed.ItemAdapter
import unnamed.ItemCheckListener
import unnamed.ItemSelectListener
import unnamed.LayoutClickListener
import unnamed.OptionalHelper
import unnamed.PlaylistSearchListener
import unnamed.PremiumChecker

class PlaylistItemsActivity : AppCompatActivity(), ItemCheckListener,
    ItemSelectListener {

    var optionalHelper: OptionalHelper? = null
    lateinit var layoutBinding: ActivityPlaylistItemsBinding
    lateinit var itemAdapter: ItemAdapter
    lateinit var searchView: SearchView
    var playlistItems: ArrayList<PlaylistItem?>? = null
    var playlist: Playlist? = null
    var optionsDialog: BottomSheetDialog? = null
    lateinit var viewModel: PlaylistViewModel

    companion object {
        const val initialCount = 0
    }

    override fun onCreate(savedInstance: Bundle?) {
        PremiumChecker.applyTheme(this)
        PremiumChecker.applyLanguage(this)
        super.onCreate(savedInstance)
        // Inflated with no parent through BindingInflater and cast to the binding type;
        // setContentView uses its root view.
        layoutBinding = BindingInflater.inflate(R.layout.activity_playlist_items,
            layoutInflater, null) as ActivityPlaylistItemsBinding
        setContentView(layoutBinding.rootView)
        playlist = intent.getParcelableExtra("Playlist_items")
        playlist?.let {
            // Read-only playlists hide the add button; the items are still listed.
            if (it.readOnly) layoutBinding.addButton.visibility = View.GONE
            playlistItems = it.itemList()
        }
        setSupportActionBar(layoutBinding.toolbar)
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            playlist?.let {
                // Inside run, so the title is set only when an action bar exists, formatted from
                // R.string.playlist_name.
                layoutBinding.toolbarTitle.text = String.format(
                    getString(R.string.playlist_name), it.name)
            }
        }
        layoutBinding.addButton.setOnClickListener(
            LayoutClickListener(this)
        )
        itemAdapter = ItemAdapter(this)
        // The adapter receives items, and fromPlaylist is set, only when the list is non-null and
        // non-empty; otherwise it stays empty.
        if (!playlistItems.isNullOrEmpty()) {
            itemAdapter.fromPlaylist = true
            itemAdapter.setItems(playlistItems)
        }
        layoutBinding.recyclerView.adapter = itemAdapter
        // Scoped to this activity through ViewModelProvider(this).
        viewModel = ViewModelProvider(this)[PlaylistViewModel::class.java]
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        searchView = menu.findItem(R.id.search).actionView as SearchView
        // Shares search_menu with AddPlaylistItemsActivity, but hides done and selectAll because
        // this screen handles only home and search.
        menu.findItem(R.id.done).isVisible = false
        menu.findItem(R.id.selectAll).isVisible = false
        searchView.setSubmitButtonEnabled(true)
        searchView.queryHint = getString(R.string.search_hint)
        searchView.setOnQueryTextListener(
            PlaylistSearchListener(this)
        )
        return super.onCreateOptionsMenu(menu)
    }
}
