/*
 * Media actions for the main screen: sharing through intents, MediaStore lookups and the
 * favourites playlist. The two click classes dismiss their dialog, then play, share or toggle a
 * favourite. A toggle flips the flag on the shown model and rewrites the favourites playlist
 * through setFavourite. Sharing first resolves a file path to a content uri with mediaUri, then
 * hands it to MainActivity.shareMedia.
 */
package unnamed

import android.content.ClipData
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.BaseColumns
import android.provider.MediaStore
import android.view.View
import com.selritec.kherod.uygdl.activity.MainActivity
import com.selritec.kherod.uygdl.model.PlaylistItem

object ShareIntentHelper {
    @JvmStatic
    fun attachStreams(intent: Intent, uris: ArrayList<Uri>) {
        // The first uri seeds the ClipData, so an empty list throws; the remaining uris are added
        // as further items.
        val clip = ClipData.newRawUri(null, uris[0])
        for (i in 1 until uris.size) clip.addItem(ClipData.Item(uris[i]))
        intent.clipData = clip
        // Putting the uris in clipData lets the read grant flag cover every one of them.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @JvmStatic
    fun clearStreams(intent: Intent) {
        intent.clipData = null
        // Undoes attachStreams, so a reused intent carries no stale uris or grant.
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** The MediaStore uri of the file at path in the collection base, or null when it is not there. */
    fun mediaUri(context: Context, base: Uri, path: String): Uri? =
        context.contentResolver.query(
            base, arrayOf(BaseColumns._ID), MediaStore.MediaColumns.DATA + " = ?", arrayOf(path), null
        )?.use { if (it.moveToFirst()) ContentUris.withAppendedId(base, it.getLong(0)) else null }
}

/**
 * Adds the file to, or removes it from, the read-only favourites playlist. The ViewModel runs Room on its
 * single executor, so the next isFavourite sees the change.
 */
fun setFavourite(activity: MainActivity, name: String, duration: String, path: String, music: Boolean, add: Boolean) {
    val viewModel = activity.playlistViewModel
    val favourites = viewModel.getFavourites()
    val items = favourites.itemList()
    // Removing by path first keeps at most one entry per file: adding twice still leaves one
    // entry, and add=false only removes.
    items.removeAll { it.path == path }
    // The playlist id is a Long narrowed to Int for the item.
    if (add) items.add(PlaylistItem(favourites.id.toInt(), name, duration, path, music))
    favourites.items = items
    viewModel.update(favourites)
}

/** Video actions: 0 play, 1 share, 2 favourite toggle. */
class MediaActionClick(val activity: MainActivity, val mediaFile: MediaFile, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.mediaActionsDialog?.dismiss()
        when (action) {
            0 -> activity.playUrl(mediaFile.path)
            1 -> MainActivity.shareMedia(
                activity, ShareIntentHelper.mediaUri(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaFile.path)
            )
            2 -> {
                // The flag is flipped before the write, so its new value decides between add and
                // remove.
                mediaFile.favourite = !mediaFile.favourite
                setFavourite(
                    activity, mediaFile.name, PremiumChecker.formatDuration(mediaFile.duration), mediaFile.path, false,
                    mediaFile.favourite
                )
            }
        }
    }
}

/** Music actions: 0 play, 1 share, 2 favourite toggle. */
class ItemActionClick(val activity: MainActivity, val entry: MediaEntry, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.itemActionsDialog?.dismiss()
        val item = entry.media
        when (action) {
            0 -> activity.playUrl(item.path)
            1 -> MainActivity.shareMedia(
                activity, ShareIntentHelper.mediaUri(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.path)
            )
            2 -> {
                entry.favourite = !entry.favourite
                setFavourite(activity, item.name, item.duration, item.path, true, entry.favourite)
            }
        }
    }
}
