/*
 * Media row models; checked and favourite sit in the constructors, so data-class equality compares
 * them too.
 */
package unnamed

import androidx.fragment.app.Fragment

data class MediaFile(val name: String, val path: String, val duration: Long, var favourite: Boolean = false)

data class MusicItem(val name: String, val duration: String, val path: String, var checked: Boolean = false)

class MediaEntry(val media: MusicItem, var favourite: Boolean)

abstract class GridListFragment : Fragment() {
    abstract fun switchLayout(grid: Boolean)
}
