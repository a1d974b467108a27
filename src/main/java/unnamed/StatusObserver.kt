/*
 * Handles the result of the Admob status request. On success it publishes the result through
 * PremiumChecker.status and stores the banner value and the two interstitial values under
 * preference keys taken from string resources.
 */
package unnamed

import androidx.preference.PreferenceManager
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.MainActivity
import com.selritec.kherod.uygdl.model.Admob
import io.reactivex.observers.DisposableSingleObserver

class StatusObserver(val activity: MainActivity) : DisposableSingleObserver<Admob>() {
    override fun onSuccess(admob: Admob) {
        PremiumChecker.status = admob
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString(activity.getString(R.string.bannerKey2), admob.banner)
            .putString(activity.getString(R.string.InterstitialBeforeKey2), admob.interstitialBefore)
            .putString(activity.getString(R.string.InterstitialAfterKey2), admob.interstitialAfter)
            .apply()
        // AdsRunnable starts after apply(), which updates the in-memory preferences at once, so
        // the new values are already readable on its thread.
        Thread(AdsRunnable(activity)).start()
    }

    // No status: nothing is stored and nothing is shown; ads stay off.
    override fun onError(e: Throwable) {}
}
