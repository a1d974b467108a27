/*
 * Stores download and ads flags in the default shared preferences, and posts, updates or cancels a
 * single progress notification. Every notification uses NOTIFICATION_ID, so each showNotification
 * call replaces the last one. The active-download id records which download owns that
 * notification. refreshState releases it by writing -1 when the owner is gone or paused.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.selritec.kherod.uygdl.Database.Repo
import com.selritec.kherod.uygdl.Downloader.Downloader
import com.selritec.kherod.uygdl.R

/** Download state kept in the app's default preferences, and the one progress notification. */
object DownloadPrefsHelper {
    const val NOTIFICATION_ID = 1001
    private const val CAN_REQUEST_ADS = "can_request_ads"
    private const val ACTIVE_DOWNLOAD_ID = "active_download_id"
    private const val LAST_FINISHED = "last_finished_time"

    private fun prefs(ctx: Context) = PreferenceManager.getDefaultSharedPreferences(ctx)

    @JvmStatic
    fun hasStoragePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun requestStoragePermission(activity: Activity) {
        // Request code 1 is what the activity's permission result callback receives.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
    }

    @JvmStatic
    fun setCanRequestAds(ctx: Context, value: Boolean) = prefs(ctx).edit().putBoolean(CAN_REQUEST_ADS, value).apply()

    /** The database id of the download that owns the notification, -1 for none. */
    @JvmStatic
    fun getActiveDownloadId(ctx: Context): Long = prefs(ctx).getLong(ACTIVE_DOWNLOAD_ID, -1)

    @JvmStatic
    fun setActiveDownloadId(ctx: Context, id: Long) = prefs(ctx).edit().putLong(ACTIVE_DOWNLOAD_ID, id).apply()

    /** progress -1 shows the paused text instead of a bar. */
    @JvmStatic
    fun showNotification(ctx: Context, progress: Int, fileName: String?) {
        val builder = NotificationCompat.Builder(ctx, Downloader.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(fileName)
            .setOnlyAlertOnce(true)
        if (progress < 0) {
            builder.setContentText(ctx.getString(R.string.dl_notification_paused))
        } else {
            // The notification is ongoing only while downloading, so the paused form can be swiped
            // away. For example, progress 42 shows a bar at 42 of 100 and the text 42%.
            builder.setOngoing(true).setProgress(100, progress, false).setContentText("$progress%")
        }
        NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, builder.build())
    }

    /** Frees the notification when its owner is gone or paused, so another download can take it. */
    @JvmStatic
    fun refreshState(ctx: Context, repo: Repo) {
        val owner = getActiveDownloadId(ctx)
        if (owner != -1L) {
            val download = repo.getActiveDownload(owner)
            // Example: if owner 7 has no row, or its row is paused, the stored id resets to -1; a
            // running owner keeps it.
            if (download == null || download.isPaused) setActiveDownloadId(ctx, -1)
        }
    }

    @JvmStatic
    fun updateFinishedState(ctx: Context) = prefs(ctx).edit().putLong(LAST_FINISHED, System.currentTimeMillis()).apply()

    @JvmStatic
    fun clearNotificationState(ctx: Context) = NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
}
