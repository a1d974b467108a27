/*
 * Full-screen video player for the "url" extra, using a VideoView with the standard media
 * controller. Playback volume comes from a stored preference.
 */
package com.selritec.kherod.uygdl.activity

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.selritec.kherod.uygdl.R
import unnamed.PremiumChecker

/** Plays the "url" extra at the volume saved under soundKey (seek bar 0..15, default 7). */
class ExoplayerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // These run before super.onCreate, ahead of any view being created.
        PremiumChecker.applyTheme(this)
        PremiumChecker.applyLanguage(this)
        super.onCreate(savedInstanceState)
        // Dividing by 15f maps the stored level onto 0..1. For example, 15 gives 1.0 and the
        // default 7 gives about 0.467.
        val volume = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.soundKey), 7) / 15f
        val video = VideoView(this)
        setContentView(video)
        video.setMediaController(MediaController(this))
        // The volume is set once the player is prepared, because only then does the MediaPlayer it
        // applies to exist.
        video.setOnPreparedListener { it.setVolume(volume, volume) }
        // The activity must be started with a "url" extra, because Uri.parse is given the value as
        // it stands.
        video.setVideoURI(Uri.parse(intent.getStringExtra("url")))
        video.start()
    }
}
