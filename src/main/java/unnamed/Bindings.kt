/*
 * Wraps inflated layouts in small holder classes whose fields are the views each screen needs, so
 * callers read fields instead of repeating id lookups. Most holders take the root view and resolve
 * their fields by id when they are constructed, while the two download holders receive views that
 * were already found. BindingInflater inflates one of three layouts without attaching it and
 * returns the matching holder as Any, which the caller casts.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selritec.kherod.uygdl.R

/** Hand-written view bindings: each holds the views its screen looks up. */
class MainBinding(val root: View) {
    /**
     * Each lookup runs once, at construction, so the root must already contain these ids.
     */
    val bottomNavigation: BottomNavigation = root.findViewById(R.id.bottomNavigation)
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val toolbarTitle: TextView = root.findViewById(R.id.toolbar_title)
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipeRefresh)
    val fragmentContainer: FrameLayout = root.findViewById(R.id.fragmentContainer)
}

class DialogAddUrlBinding(val root: View) {
    val urlEditText: EditText = root.findViewById(R.id.urlEditText)
    val confirmButton: Button = root.findViewById(R.id.confirmButton)
}

class ActivityPlaylistItemsBinding(val rootView: View) {
    val toolbar: Toolbar = rootView.findViewById(R.id.toolbar)
    val toolbarTitle: TextView = rootView.findViewById(R.id.toolbar_title)
    val recyclerView: RecyclerView = rootView.findViewById(R.id.recyclerView)
    val addButton: View = rootView.findViewById(R.id.addButton)
}

/**
 * Unlike the holders above, this one does no lookups: whoever builds it passes each view in.
 */
class ActivityDownloadBinding(
    val root: RelativeLayout,
    val bannerTopContainer: FrameLayout,
    val mainLayout: RelativeLayout,
    val noActiveDownload: TextView,
    val recycleView: RecyclerView,
    val toolbar: Toolbar,
)

class ActiveDownloadOptionsBinding(
    val root: LinearLayout,
    val fileName: TextView,
    val cancelDownload: TextView,
    val playPause: TextView,
    val urlLink: TextView,
)

/** Inflates a layout and binds it by its id. */
object BindingInflater {
    @JvmStatic
    fun inflate(layoutId: Int, inflater: LayoutInflater, parent: ViewGroup?): Any {
        // attachToRoot is false: parent only supplies layout params, and adding the view is left
        // to the caller.
        val view = inflater.inflate(layoutId, parent, false)
        // Any layout other than these three throws IllegalArgumentException.
        return when (layoutId) {
            R.layout.activity_main -> MainBinding(view)
            R.layout.dialog_add_url -> DialogAddUrlBinding(view)
            R.layout.activity_playlist_items -> ActivityPlaylistItemsBinding(view)
            else -> throw IllegalArgumentException("No binding for layout $layoutId")
        }
    }
}
