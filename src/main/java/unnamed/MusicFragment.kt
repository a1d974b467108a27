/*
 * Lists the device's audio files, with a text filter, in a RecyclerView fed by an AsyncListDiffer.
 * reload queries MediaStore on a new thread. Back on the main thread, it stores the full list in
 * songs and reapplies the last query through filter, which submits the matching subset to the
 * differ. How a row reacts depends on the host activity: a MusicItemCheckListener host gets
 * checkboxes, and a MainActivity host gets play on tap and the actions sheet on long press.
 */
package unnamed

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.MainActivity

object MusicDiff : DiffUtil.ItemCallback<MusicItem>() {
    /**
     * Rows are matched by file path; contents compare by data-class equality, which includes
     * checked.
     */
    override fun areItemsTheSame(oldItem: MusicItem, newItem: MusicItem) = oldItem.path == newItem.path
    override fun areContentsTheSame(oldItem: MusicItem, newItem: MusicItem) = oldItem == newItem
}

class MusicAdapter(val fragment: MusicFragment) : RecyclerView.Adapter<MediaRow>() {
    val differ = AsyncListDiffer(this, MusicDiff)

    /**
     * The count comes from the differ's current list rather than a field, so it matches what the
     * differ last applied.
     */
    override fun getItemCount() = differ.currentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = mediaRow(parent)

    override fun onBindViewHolder(holder: MediaRow, position: Int) {
        val item = differ.currentList[position]
        holder.name.text = item.name
        holder.duration.text = item.duration
        val host = fragment.requireActivity()
        if (host is MusicItemCheckListener) {
            holder.check.visibility = View.VISIBLE
            holder.check.isChecked = item.checked
            holder.check.setOnClickListener {
                item.checked = holder.check.isChecked
                host.onMusicItemChecked(item, item.checked)
            }
            // A checking host must also implement MusicPlaybackListener, or this cast throws on
            // tap.
            holder.itemView.setOnClickListener { (host as MusicPlaybackListener).playMusicUrl(item.path) }
        } else {
            val main = host as MainActivity
            holder.itemView.setOnClickListener { main.playUrl(item.path) }
            holder.itemView.setOnLongClickListener {
                // The favourite flag is read at long-press time; returning true consumes the
                // press, so no tap follows.
                main.showItemActions(MediaEntry(item, main.playlistViewModel.isFavourite(item.path)))
                true
            }
        }
    }
}

class MusicFragment : Fragment() {
    companion object {
        @JvmStatic
        var instance: MusicFragment? = null
    }

    var adapter = MusicAdapter(this)
    var songs: List<MusicItem> = emptyList()
    /**
     * Last filter text, reapplied after each reload.
     */
    var query: String? = null
    var emptyText: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_media_list, container, false)
        val list: RecyclerView = view.findViewById(R.id.mediaList)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        emptyText = view.findViewById(R.id.emptyText)
        val host = requireActivity()
        if (host is MainActivity) {
            val button: View = view.findViewById(R.id.playlistsButton)
            button.visibility = View.VISIBLE
            // The playlists entry is shown only when the host is MainActivity.
            button.setOnClickListener { host.showFragment(PlaylistFragment()) }
        }
        reload()
        return view
    }

    /** Reads the device's audio off the main thread, then shows it through the differ. */
    fun reload() {
        val host = requireActivity()
        Thread {
            val found = ArrayList<MusicItem>()
            host.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION),
                null, null, MediaStore.Audio.Media.DISPLAY_NAME
            )?.use {
                // Column indexes follow the projection: 0 is the name, 1 the path and 2 the
                // duration in ms, which is formatted before storing. A null cursor leaves the list
                // empty.
                while (it.moveToNext()) {
                    found.add(MusicItem(it.getString(0), PremiumChecker.formatDuration(it.getLong(2)), it.getString(1)))
                }
            }
            // songs, the differ and the views are touched only on the main thread.
            Handler(Looper.getMainLooper()).post {
                songs = found
                filter(query)
                (host as? MainActivity)?.let { it.binding.swipeRefresh.isRefreshing = false }
            }
        }.start()
    }

    fun filter(text: String?) {
        query = text
        // Case-insensitive substring match; null or empty text shows everything. Example: ra over
        // Rain.mp3 and Sun.mp3 keeps Rain.mp3.
        val shown = if (text.isNullOrEmpty()) songs else songs.filter { it.name.contains(text, true) }
        adapter.differ.submitList(shown)
        emptyText?.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    }
}
