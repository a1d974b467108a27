/*
 * Holds the parts that PlaylistItemsActivity wires together: an adapter over the playlist's items,
 * a search listener that narrows that adapter, and a click listener for the add button.
 * ItemAdapter keeps the full list in allItems and the visible subset in shown. setItems resets the
 * filter, and filter rebuilds shown from allItems on every call, so successive queries never
 * stack.
 */
package unnamed

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.selritec.kherod.uygdl.activity.ExoplayerActivity
import com.selritec.kherod.uygdl.activity.playlist.AddPlaylistItemsActivity
import com.selritec.kherod.uygdl.activity.playlist.PlaylistItemsActivity
import com.selritec.kherod.uygdl.model.PlaylistItem

/** Placeholder type PlaylistItemsActivity keeps a field of; it carries nothing. */
class OptionalHelper

/** The items of one playlist; tap plays the item. */
class ItemAdapter(val activity: PlaylistItemsActivity) : RecyclerView.Adapter<MediaRow>() {
    var fromPlaylist = false
    var allItems: List<PlaylistItem?> = emptyList()
    var shown: List<PlaylistItem?> = emptyList()

    fun setItems(list: List<PlaylistItem?>?) {
        allItems = list.orEmpty()
        shown = allItems
        notifyDataSetChanged()
    }

    fun filter(query: String?) {
        // Matching is a case-insensitive substring test: "hol" keeps "Holiday", and a null or
        // empty query keeps every item. The !! throws on a null entry in the list.
        shown = allItems.filter { it!!.name.contains(query.orEmpty(), ignoreCase = true) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = mediaRow(parent)

    override fun getItemCount() = shown.size

    override fun onBindViewHolder(holder: MediaRow, position: Int) {
        val item = shown[position]!!
        holder.name.text = item.name
        holder.duration.text = item.duration
        holder.itemView.setOnClickListener {
            val intent = Intent(activity, ExoplayerActivity::class.java)
            // The player receives only the item's path, under the key "url".
            intent.putExtra("url", item.path)
            activity.startActivity(intent)
        }
    }
}

class PlaylistSearchListener(val activity: PlaylistItemsActivity) : SearchView.OnQueryTextListener {
    /**
     * Submitting the query runs the same filter as typing, and returning true marks the event as
     * handled.
     */
    override fun onQueryTextSubmit(query: String?) = onQueryTextChange(query)

    override fun onQueryTextChange(newText: String?): Boolean {
        activity.itemAdapter.filter(newText)
        return true
    }
}

/** The add button opens AddPlaylistItemsActivity with this playlist, and this screen finishes. */
class LayoutClickListener(val activity: PlaylistItemsActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, AddPlaylistItemsActivity::class.java)
        intent.putExtra("Playlist_items", activity.playlist)
        activity.startActivity(intent)
        activity.finish()
    }
}
