/*
 * Listener and runnable classes for the download screen, each holding that activity and acting on
 * its fields. ClickListener picks its behaviour from an integer action code fixed at construction.
 * LiveDataObserver forwards list changes to the activity's static update, and ActivityRunnable
 * chains ads setup to hiding the progress overlay.
 */
package unnamed

import android.content.ClipboardManager
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.URLUtil
import androidx.lifecycle.Observer
import com.google.android.gms.ads.MobileAds
import com.selritec.kherod.uygdl.Downloader.NewDownloaderManager
import com.selritec.kherod.uygdl.activity.downloadActivity
import com.selritec.kherod.uygdl.model.ActiveDownload
import java.io.File

class LiveDataObserver(val activity: downloadActivity) : Observer<List<ActiveDownload>> {
    override fun onChanged(value: List<ActiveDownload>?) {
        // The list may be null; updateDownloadList receives it unchanged.
        downloadActivity.updateDownloadList(activity, value)
    }
}

class ClickListener(val activity: downloadActivity, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // Only the first clip item is used, coerced to text; an empty clipboard leaves the
                // field as it is.
                val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                if (clip != null && clip.itemCount > 0) {
                    activity.urlEditText!!.setText(clip.getItemAt(0).coerceToText(activity))
                }
            }
            1 -> {
                val name = URLUtil.guessFileName(activity.urlEditText!!.text.toString(), null, null)
                // Example: a guessed name video.bin is shown as video.mp4; other names are kept.
                activity.fileNameView!!.text = if (name.endsWith(".bin")) name.replace(".bin", ".mp4") else name
            }
            2, 4 -> downloadActivity.showTimePicker(activity)
            3, 5 -> downloadActivity.showDatePicker(activity)
            6 -> downloadActivity.onStartDownloadClicked(activity)
            // Codes 7, 8 and 9 cancel, resume and pause the selected download by its id, then
            // close the options dialog, so selectedDownload must be set first.
            7, 8, 9 -> {
                val id = activity.selectedDownload!!.getDownloadId()
                when (action) {
                    7 -> NewDownloaderManager.cancelDownloadById(id)
                    8 -> NewDownloaderManager.resumeDownloadById(id)
                    else -> NewDownloaderManager.pauseDownloadById(id)
                }
                activity.optionsDialog!!.dismiss()
            }
            // 10: the progress overlay swallows clicks
        }
    }
}

class ActivityRunnable(val activity: downloadActivity, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) {
            MobileAds.initialize(activity)
            // Posting kind 0 to the main looper makes the overlay hide run on the main thread,
            // after initialize returns.
            Handler(Looper.getMainLooper()).post(ActivityRunnable(activity, 0))
        } else {
            activity.progressLayout!!.visibility = View.GONE
        }
    }
}

class DelayedRunnable(val activity: downloadActivity) : Runnable {
    override fun run() {
        activity.downloadDialog?.dismiss()
    }
}

/** The download folder is fixed (DefaultLocation), so a tap on it changes nothing. */
class LocationPickerListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}

object DefaultLocation {
    /**
     * Recomputed on each read: a fixed subfolder of the public DCIM directory.
     */
    val path: String
        get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Lite Player").absolutePath
}
