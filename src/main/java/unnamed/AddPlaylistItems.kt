/*
 * Code for the video tab of a screen that picks items for a playlist. A pager holds a music and a
 * video fragment, and search text is routed to whichever fragment is showing. The video fragment
 * queries MediaStore on a background thread, then on the main thread stores the results and
 * reapplies the current search. Its rows report check-box changes and taps to the host activity.
 */
package unnamed

import android.content.ContentResolver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.playlist.AddPlaylistItemsActivity

/**
 * checked is mutable and part of data-class equality. Toggling it therefore changes what the
 * differ treats as changed contents.
 */
data class VideoItem(val video: MediaFile, var checked: Boolean = false)

/** The device's videos, newest first. Call off the main thread. */
fun queryVideos(resolver: ContentResolver): ArrayList<MediaFile> {
    /**
     * This stays empty when the query returns no cursor.
     */
    val found = ArrayList<MediaFile>()
    resolver.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION),
        null, null, MediaStore.Video.Media.DATE_ADDED + " DESC"
    )?.use {
        // Indices 0, 1 and 2 follow the order of the projection: name, path, duration. The use
        // block closes the cursor.
        while (it.moveToNext()) found.add(MediaFile(it.getString(0), it.getString(1), it.getLong(2)))
    }
    return found
}

/** Tab 0 music, tab 1 videos; currentFragment is the page the pager shows. */
class ItemsPagerAdapter(val activity: AddPlaylistItemsActivity, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Both fragments are created with the adapter, and getItem always returns these same
     * instances.
     */
    val fragments = arrayOf(MusicFragment(), VideoFragment())
    var currentFragment: Fragment? = null

    override fun getCount() = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getPageTitle(position: Int): CharSequence =
        activity.getString(if (position == 0) R.string.music else R.string.videos_title)

    /**
     * The pager calls this with the page it shows, so currentFragment follows swipes and restores.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        currentFragment = obj as Fragment
    }
}

class PagerPageListener(val activity: AddPlaylistItemsActivity) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        // This works because getItem returns the stored instance and not a new fragment.
        activity.currentFragment = activity.pagerAdapter.getItem(position)
    }
}

/** Filters the tab on show by name. */
class AddSearchListener(val activity: AddPlaylistItemsActivity) : SearchView.OnQueryTextListener {
    /**
     * Submitting filters the same way as typing does.
     */
    override fun onQueryTextSubmit(query: String?) = onQueryTextChange(query)

    override fun onQueryTextChange(newText: String?): Boolean {
        // Any other fragment is left unfiltered. Returning true marks the query as handled.
        when (val fragment = activity.getCurrentFragment()) {
            is MusicFragment -> fragment.filter(newText)
            is VideoFragment -> fragment.filter(newText)
        }
        return true
    }
}

object VideoItemDiff : DiffUtil.ItemCallback<VideoItem>() {
    /**
     * Two rows are the same item when their file paths match.
     */
    override fun areItemsTheSame(oldItem: VideoItem, newItem: VideoItem) = oldItem.video.path == newItem.video.path
    /**
     * Data-class equality compares both the file and the checked flag.
     */
    override fun areContentsTheSame(oldItem: VideoItem, newItem: VideoItem) = oldItem == newItem
}

/** Video rows with check boxes reporting to the host; tap plays. */
class VideoItemAdapter(val fragment: VideoFragment) : RecyclerView.Adapter<MediaRow>() {
    /**
     * The differ compares lists on a background thread and then updates rows. getItemCount reads
     * its current list.
     */
    val differ = AsyncListDiffer(this, VideoItemDiff)

    override fun getItemCount() = differ.currentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = mediaRow(parent)

    override fun onBindViewHolder(holder: MediaRow, position: Int) {
        val item = differ.currentList[position]
        val host = fragment.requireActivity()
        holder.name.text = item.video.name
        holder.duration.text = PremiumChecker.formatDuration(item.video.duration)
        holder.check.visibility = View.VISIBLE
        holder.check.isChecked = item.checked
        // Listeners are set again on every bind, because holders are reused across positions. The
        // flag is stored on the item so a rebound row shows it.
        holder.check.setOnClickListener {
            item.checked = holder.check.isChecked
            (host as VideoItemCheckListener).onVideoItemChecked(item, item.checked)
        }
        // The host activity must implement both listener interfaces. Otherwise these casts throw
        // on the first click.
        holder.itemView.setOnClickListener { (host as VideoPlaybackListener).playVideoUrl(item.video.path) }
    }
}

class VideoFragment : Fragment() {
    /**
     * The adapter lives as long as the fragment, not the view, so it survives view re-creation.
     */
    val adapter = VideoItemAdapter(this)
    var videos: List<VideoItem> = emptyList()
    var query: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_media_list, container, false)
        val list: RecyclerView = view.findViewById(R.id.mediaList)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        val resolver = requireActivity().contentResolver
        // The MediaStore query runs off the main thread.
        Thread {
            val found = queryVideos(resolver).map { VideoItem(it) }
            // videos and the adapter are only touched on the main thread.
            Handler(Looper.getMainLooper()).post {
                videos = found
                // Reapplying the stored query keeps any search typed before the results arrived.
                filter(query)
            }
        }.start()
        return view
    }

    fun filter(text: String?) {
        query = text
        // Null or empty text shows every video. Otherwise the match is a case-insensitive
        // substring, so "cat" matches "My Cat.mp4".
        adapter.differ.submitList(if (text.isNullOrEmpty()) videos else videos.filter { it.video.name.contains(text, true) })
    }
}
