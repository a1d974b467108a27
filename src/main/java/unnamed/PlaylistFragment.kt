/*
 * Shows the playlists from PlaylistViewModel in a RecyclerView and lets the user create, open and
 * delete them. The fragment holds the current list in playlists; the observer replaces that list,
 * and PlaylistAdapter reads it on every bind, so the adapter keeps no copy of its own. A long
 * press first stores its row in selected, and the delete dialog then reads selected. Creating a
 * playlist inserts Playlist(name, false) through the view model. A tap starts
 * PlaylistItemsActivity with the playlist as an extra.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.selritec.kherod.uygdl.PlaylistDatabase.Playlist
import com.selritec.kherod.uygdl.PlaylistDatabase.PlaylistViewModel
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.playlist.PlaylistItemsActivity

class PlaylistFragmentBinding(val root: View) {
    val createButton: Button = root.findViewById(R.id.createPlaylist)
    val list: RecyclerView = root.findViewById(R.id.playlistList)
}

/** The playlists of the Room database; create one by name, tap to open, long press to delete. */
class PlaylistFragment : Fragment() {
    var playlists: List<Playlist> = emptyList()
    lateinit var binding: PlaylistFragmentBinding
    lateinit var viewModel: PlaylistViewModel
    var selected: Playlist? = null
    val adapter = PlaylistAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = PlaylistFragmentBinding(inflater.inflate(R.layout.fragment_playlist, container, false))
        binding.list.adapter = adapter
        binding.createButton.setOnClickListener { showCreateDialog() }
        viewModel = ViewModelProvider(requireActivity())[PlaylistViewModel::class.java]
        // The observer is tied to viewLifecycleOwner, so it is dropped when the view is destroyed
        // and added again on the next onCreateView. Each emission swaps the whole list and redraws
        // every row.
        viewModel.playlists.observe(viewLifecycleOwner) {
            playlists = it
            adapter.notifyDataSetChanged()
        }
        return binding.root
    }

    fun showCreateDialog() {
        val input = EditText(requireContext())
        input.hint = getString(R.string.pl_name_hint)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.pl_create)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                val name = input.text.toString().trim()
                // Blank or whitespace-only names are dropped without a message, so for example "
                // " creates nothing.
                if (name.isNotEmpty()) viewModel.insert(Playlist(name, false))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** all: delete every playlist but the read-only favourites on confirm; otherwise the long-pressed one. */
    fun showDeleteDialog(message: String, title: String, all: Boolean) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.delete_f) { _, _ ->
                if (all) viewModel.deleteAll() else selected?.let { viewModel.delete(it) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun open(playlist: Playlist) {
        val intent = Intent(requireContext(), PlaylistItemsActivity::class.java)
        intent.putExtra("Playlist_items", playlist)
        startActivity(intent)
    }
}

class PlaylistAdapter(val fragment: PlaylistFragment) : RecyclerView.Adapter<MediaRow>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = mediaRow(parent)

    override fun getItemCount() = fragment.playlists.size

    override fun onBindViewHolder(holder: MediaRow, position: Int) {
        val playlist = fragment.playlists[position]
        holder.name.text = playlist.name
        // The count is the size of itemList() at bind time, so it changes only after the observer
        // calls notifyDataSetChanged.
        holder.duration.text = fragment.getString(R.string.pl_item_count, playlist.itemList().size)
        holder.itemView.setOnClickListener { fragment.open(playlist) }
        holder.itemView.setOnLongClickListener {
            // Returning false means no delete dialog opens for read-only playlists and the long
            // press is left unhandled.
            if (playlist.readOnly) return@setOnLongClickListener false
            fragment.selected = playlist
            fragment.showDeleteDialog(fragment.getString(R.string.pl_delete_ask, playlist.name),
                fragment.getString(R.string.delete_f), false)
            true
        }
    }
}
