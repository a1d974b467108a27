package unnamed

interface PlaybackListener {
    fun onMediaStateChanged(gp: MediaFile, isPlaying: Boolean)
}

interface MediaActionsHost {
    fun showMediaActions(gp: MediaFile)
}

interface ItemListHost {
    fun showItemActions(ee: MediaEntry)
    fun onItemStateChanged(ee: MediaEntry, liked: Boolean)
}

interface UrlListener {
    fun onUrlSelected(link: String)
}

interface UrlDialogHost {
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
