/*
 * Once a banner loads, it replaces whatever the download screen's top container holds.
 */
package unnamed

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.selritec.kherod.uygdl.activity.downloadActivity

class BannerAdListener(val activity: downloadActivity, val adView: AdManagerAdView) : AdListener() {
    override fun onAdLoaded() {
        val container = activity.binding!!.bannerTopContainer
        // Clearing the container first also detaches this ad view if it is already there.
        container.removeAllViews()
        container.addView(adView)
    }
}
