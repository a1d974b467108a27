/*
 * Initializes the Google Mobile Ads SDK with the main activity when it is run.
 */
package unnamed

import com.google.android.gms.ads.MobileAds
import com.selritec.kherod.uygdl.activity.MainActivity

class AdsRunnable(val activity: MainActivity) : Runnable {
    override fun run() {
        MobileAds.initialize(activity)
    }
}
