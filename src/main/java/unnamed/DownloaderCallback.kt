package unnamed

import androidx.lifecycle.DefaultLifecycleObserver
import com.google.android.material.snackbar.Snackbar
import com.selritec.kherod.uygdl.Downloader.NewDownloaderManager
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.downloadActivity

/**
 * Engine events become short snackbars on the downloads screen. The manager holds this callback
 * weakly, so it observes the screen's lifecycle, which keeps it reachable while the screen lives.
 */
class DownloaderCallback(val activity: downloadActivity) : NewDownloaderManager.DownloadCallback,
    DefaultLifecycleObserver {
    init {
        activity.lifecycle.addObserver(this)
    }

    private fun say(text: String?) {
        Snackbar.make(activity.binding!!.root, text ?: "", Snackbar.LENGTH_SHORT).show()
    }

    override fun onDownloadStarted() = say(activity.getString(R.string.dl_started))
    override fun onDownloadCompleted() = say(activity.getString(R.string.dl_completed))
    override fun onDownloadCancelled() = say(activity.getString(R.string.dl_cancelled))
    override fun onDownloadError(error: String?) = say(error)
    override fun onDownloadProgress(progress: Int, speed: String?) {}
    override fun onDownloadPaused(downloadId: Int) = say(activity.getString(R.string.dl_paused))
    override fun onStatusMessage(message: String?) = say(message)

    override fun onShowAfterDownloadAd() {
        val ad = activity.interstitialAfter
        if (ad != null && !PremiumChecker.isPremium(activity)) ad.show(activity)
    }
}
