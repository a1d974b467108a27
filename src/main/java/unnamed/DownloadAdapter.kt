/*
 * Shows the active downloads in a RecyclerView, one row per download with its name, a progress bar
 * and a status line. setDownloads replaces the whole list and redraws every row, and tapping a row
 * asks the download screen to show that download's options.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.downloadActivity
import com.selritec.kherod.uygdl.model.ActiveDownload

class DownloadAdapter(val activity: downloadActivity) : RecyclerView.Adapter<DownloadAdapter.Holder>() {
    var downloads: List<ActiveDownload> = emptyList()
        private set

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.downloadName)!!
        val progress: ProgressBar = view.findViewById(R.id.downloadProgress)!!
        val status: TextView = view.findViewById(R.id.downloadStatus)!!
    }

    fun setDownloads(list: List<ActiveDownload?>) {
        // Null entries are dropped, so every position indexes a non-null download.
        downloads = list.filterNotNull()
        notifyDataSetChanged()
    }

    override fun getItemCount() = downloads.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_active_download, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val download = downloads[position]
        holder.name.text = download.fileName
        holder.progress.progress = download.progress
        // An unrecognised or null status falls to the queued label.
        val label = when (download.statues) {
            "ACTIVE" -> R.string.dl_status_active
            "PAUSED" -> R.string.dl_status_paused
            "WAITING_NETWORK" -> R.string.dl_status_waiting
            "ERROR" -> R.string.dl_status_error
            else -> R.string.dl_status_queued
        }
        // The row text joins the localised label and the percentage; for example, ACTIVE at 40
        // formats dl_row_status with the active label and 40.
        holder.status.text = activity.getString(R.string.dl_row_status, activity.getString(label), download.progress)
        holder.itemView.setOnClickListener { activity.showActiveDownloadOptions(download) }
    }
}
