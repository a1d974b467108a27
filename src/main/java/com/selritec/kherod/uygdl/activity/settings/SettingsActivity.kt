/*
 * Settings screen that shows the preference fragment built from R.xml.preferences. Both the
 * toolbar Up button and system back start MainActivity and close this activity through backToMain.
 */
package com.selritec.kherod.uygdl.activity.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.MainActivity
import unnamed.PremiumChecker

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // These calls come before super.onCreate, ahead of any view being created.
        PremiumChecker.applyTheme(this)
        PremiumChecker.applyLanguage(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.settingsToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After a configuration change, the fragment manager restores the fragment itself, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settingsContainer, SettingsFragment()).commit()
        }
        // This callback is enabled from the start, so every back press goes to backToMain instead
        // of the default finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = backToMain()
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            backToMain()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * MainActivity is started first and this activity finished afterwards.
     */
    fun backToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * The preference fragment reads and writes the app's default SharedPreferences.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
