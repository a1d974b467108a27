/*
 * Callback contracts between screens, adapters and dialogs; several are empty markers with no
 * members. MusicAdapter switches to a checkbox picker when its host implements
 * MusicItemCheckListener, and then also casts that host to MusicPlaybackListener for row taps.
 */
package unnamed

interface PlaybackListener {
    fun onMediaStateChanged(mediaFile: MediaFile, isPlaying: Boolean)
}

interface MediaActionsHost {
    fun showMediaActions(mediaFile: MediaFile)
}

interface ItemListHost {
    fun showItemActions(entry: MediaEntry)
    fun onItemStateChanged(entry: MediaEntry, liked: Boolean)
}

interface UrlListener {
    fun onUrlSelected(link: String)
}

interface UrlDialogHost {
    /**
     * UrlClick calls this only with a trimmed, non-empty URL.
     */
    fun onUrlConfirmed(link: String)
}

interface MediaListHost

interface FragmentHost

interface ActionBarHost

interface ToolbarHost

interface ActionCallback

interface UiCallback

interface ItemCheckListener

interface ItemSelectListener

interface MusicPlaybackListener {
    fun playMusicUrl(url: String?)
}

interface VideoPlaybackListener {
    fun playVideoUrl(url: String?)
}

interface MusicItemCheckListener {
    fun onMusicItemChecked(musicItem: MusicItem?, checked: Boolean)
}

interface VideoItemCheckListener {
    fun onVideoItemChecked(videoItem: VideoItem?, checked: Boolean)
}

interface MusicItemClickListener {
    fun onMusicItemClicked(musicItem: MusicItem?)
}

interface VideoItemClickListener {
    fun onVideoItemClicked(videoItem: VideoItem?)
}
