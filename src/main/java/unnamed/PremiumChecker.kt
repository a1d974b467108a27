package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.selritec.kherod.uygdl.model.Admob
import java.util.Locale

/** Premium flag (stored, never set by the app), fetched ad configuration, theme, language and durations. */
object PremiumChecker {
    private const val FILE = "premium_state"
    private const val KEY = "premium"
    private var premium: Boolean? = null

    @JvmStatic
    var status: Admob? = null

    private fun load(ctx: Context): Boolean {
        val value = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY, false)
        premium = value
        return value
    }

    @JvmStatic
    fun check(ctx: Context) { load(ctx) }

    /** Also puts the theme and language chosen in settings in force; called before super.onCreate. */
    @JvmStatic
    fun refresh(activity: Activity) { load(activity); applyTheme(activity); applyLanguage(activity) }

    @JvmStatic
    fun prepare(ctx: Context) { load(ctx) }

    @JvmStatic
    fun isPremium(ctx: Context): Boolean = premium ?: load(ctx)

    /** For tests only: no app code sets the flag. */
    @VisibleForTesting
    @JvmStatic
    fun setPremiumForTest(ctx: Context, value: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY, value).commit()
        premium = value
    }

    @JvmStatic
    fun applyTheme(activity: Activity) {
        val mode = when (PreferenceManager.getDefaultSharedPreferences(activity).getString("theme", "system")) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            // "system" reads the system's own mode: the app's configuration keeps an earlier choice.
            else -> if (Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        }
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun applyLanguage(activity: Activity) {
        val language = PreferenceManager.getDefaultSharedPreferences(activity).getString("language", "")
        // The default language is the system's, which also undoes an earlier choice.
        val locale = if (language.isNullOrEmpty()) Resources.getSystem().configuration.locale else Locale(language)
        Locale.setDefault(locale)
        val resources = activity.resources
        val config = resources.configuration
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    @JvmStatic
    fun formatDuration(ms: Long): String {
        val seconds = ms / 1000
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
    }
}
