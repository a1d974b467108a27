/*
 * Listeners for the main and download screens: bottom navigation, pull-to-refresh, back handling,
 * window insets and consent results. On the download screen, back shows the after-download
 * interstitial first unless the user is premium, and otherwise leaves at once. When that ad
 * closes, InterstitialAfterCallback navigates back.
 */
package unnamed

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.MainActivity
import com.selritec.kherod.uygdl.activity.downloadActivity

/** Bottom bar: 1 videos, 2 music, 3 the downloads screen. */
class MenuClick(val activity: MainActivity) : (NavModel) -> Unit {
    override fun invoke(model: NavModel) {
        when (model.id) {
            1 -> activity.showVideos()
            2 -> {
                // One MusicFragment is created lazily and kept in the companion, so its list
                // survives tab switches.
                if (MusicFragment.instance == null) MusicFragment.instance = MusicFragment()
                activity.binding.toolbarTitle.text = activity.getString(R.string.music)
                activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                activity.showFragment(MusicFragment.instance)
            }
            3 -> {
                activity.startActivity(Intent(activity, downloadActivity::class.java))
                // Main finishes after starting the downloads screen, so it is not left on the back
                // stack.
                activity.finish()
            }
        }
    }
}

class RefreshListener(val activity: MainActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        // MusicFragment.reload clears the spinner itself when done; with no list fragment showing,
        // nothing else would, so it is stopped here.
        when (val fragment = activity.currentFragment) {
            is VideosFragment -> fragment.reload()
            is MusicFragment -> fragment.reload()
            else -> activity.binding.swipeRefresh.isRefreshing = false
        }
    }
}

/** 2: MainActivity goes back to the videos, or leaves from them; 4: downloadActivity leaves as home does. */
class BackPressedCallback(val activity: Any, val screen: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // Any screen value other than 2 is treated as downloadActivity.
        if (screen == 2) {
            val main = activity as MainActivity
            // Example: on MusicFragment, back shows the videos; on the videos, or with no
            // fragment, the activity finishes.
            if (main.currentFragment == null || main.currentFragment is VideosFragment) main.finish() else main.showVideos()
        } else {
            val downloads = activity as downloadActivity
            if (downloads.interstitialAfter != null && !PremiumChecker.isPremium(downloads)) {
                downloads.interstitialAfter!!.show(downloads)
            } else {
                downloads.navigateBack()
            }
        }
    }
}

class MainCallback(val activity: MainActivity) : OnApplyWindowInsetsListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener, ConsentInformation.OnConsentInfoUpdateFailureListener {

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Only the bottom padding changes, to the system bars' bottom inset; the insets are
        // returned unconsumed.
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bars.bottom)
        return insets
    }

    override fun onConsentInfoUpdateSuccess() {
        if (activity.consentInformation.canRequestAds()) activity.initAds()
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        Log.w(activity.TAG, "consent update failed: " + error.message)
    }
}
