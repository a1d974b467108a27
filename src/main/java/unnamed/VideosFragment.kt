/*
 * Lists the device's videos for MainActivity as a list or a two-column grid, with search by name.
 * reload queries every video on a background thread into allVideos, and onQueryTextChange then
 * derives videos from allVideos using the last query. VideoAdapter binds rows directly from the
 * fragment's videos list, so each change to that list is followed by notifyDataSetChanged.
 * MediaRow and mediaRow are the row holder and row factory that the playlist adapters use as well.
 */
package unnamed

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.MainActivity

class MediaRow(view: View) : RecyclerView.ViewHolder(view) {
    val check: CheckBox = view.findViewById(R.id.rowCheck)
    val name: TextView = view.findViewById(R.id.rowName)
    val duration: TextView = view.findViewById(R.id.rowDuration)
}

fun mediaRow(parent: ViewGroup) =
    MediaRow(LayoutInflater.from(parent.context).inflate(R.layout.row_media, parent, false))

class VideoAdapter(val fragment: VideosFragment) : RecyclerView.Adapter<MediaRow>() {
    override fun getItemCount() = fragment.videos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = mediaRow(parent)

    override fun onBindViewHolder(holder: MediaRow, position: Int) {
        val video = fragment.videos[position]
        holder.name.text = video.name
        holder.duration.text = PremiumChecker.formatDuration(video.duration)
        // The host must be MainActivity or the cast throws. A tap plays through the host, and a
        // long press opens its action sheet.
        val host = fragment.requireActivity() as MainActivity
        holder.itemView.setOnClickListener { host.playUrl(video.path) }
        holder.itemView.setOnLongClickListener {
            // The favourite flag is refreshed from the view model just before the action sheet
            // reads the video.
            video.favourite = host.playlistViewModel.isFavourite(video.path)
            host.showMediaActions(video)
            true
        }
    }
}

/** Also the query listener of MainActivity's Search item, shown in list mode: filters [videos] by name. */
class VideosFragment : GridListFragment(), SearchView.OnQueryTextListener {
    companion object {
        @JvmStatic
        var instance: VideosFragment? = null
    }

    var adapter: VideoAdapter? = null
    var videos: ArrayList<MediaFile> = ArrayList()
    var allVideos: List<MediaFile> = emptyList()
    var query: String? = null
    var refreshLayout: SwipeRefreshLayout? = null
    var list: RecyclerView? = null
    var emptyText: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_media_list, container, false)
        list = view.findViewById(R.id.mediaList)
        emptyText = view.findViewById(R.id.emptyText)
        // The adapter outlives the view, so a recreated view reuses it until reload replaces the
        // data.
        if (adapter == null) adapter = VideoAdapter(this)
        list!!.adapter = adapter
        switchLayout((requireActivity() as MainActivity).gridMode)
        reload()
        return view
    }

    /**
     * Besides setting the layout manager, this rebinds the Search item's listener on every call,
     * so searching keeps filtering this fragment after a layout switch.
     */
    override fun switchLayout(grid: Boolean) {
        list?.layoutManager = if (grid) GridLayoutManager(context, 2) else LinearLayoutManager(context)
        ((activity as? MainActivity)?.searchItem?.actionView as? SearchView)?.setOnQueryTextListener(this)
    }

    override fun onQueryTextSubmit(text: String?) = onQueryTextChange(text)

    override fun onQueryTextChange(text: String?): Boolean {
        query = text
        // Example: with Holiday.mp4 and Birthday.mp4 loaded, the query "day" keeps both, "hol"
        // keeps only Holiday.mp4, and a null query keeps all.
        videos.clear()
        videos.addAll(allVideos.filter { it.name.contains(text.orEmpty(), ignoreCase = true) })
        adapter?.notifyDataSetChanged()
        return true
    }

    /** Reads the videos off the main thread, then shows them. */
    fun reload() {
        val activity = requireActivity()
        Thread {
            val found = queryVideos(activity.contentResolver)
            // The results are applied on the main looper, where views may be touched. Re-applying
            // the last query keeps an active search across a reload.
            Handler(Looper.getMainLooper()).post {
                allVideos = found
                onQueryTextChange(query)
                emptyText?.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
                refreshLayout?.isRefreshing = false
            }
        }.start()
    }
}
