/*
 * Registers the low-importance notification channel that download notifications use, with the name
 * taken from string resources, each time an instance is constructed.
 */
package com.selritec.kherod.uygdl.Downloader

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.selritec.kherod.uygdl.R

/** Creates the notification channel the download progress is posted on. */
class Downloader(context: Context) {
    init {
        // Low importance shows the notification without making a sound.
        val channel = NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(context.getString(R.string.dl_channel_name))
            .build()
        // Creating a channel whose id already exists keeps the existing channel, so repeated
        // construction is harmless.
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    companion object {
        /**
         * Notifications must be posted with this id to land in the channel.
         */
        const val CHANNEL_ID = "downloads"
    }
}
