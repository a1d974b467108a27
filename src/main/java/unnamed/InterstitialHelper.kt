package unnamed

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.selritec.kherod.uygdl.activity.downloadActivity

/** Loads one interstitial unit ahead of time and reports it to [callback]; InterstitialShowTask shows it. */
class InterstitialHelper(val activity: downloadActivity, val unitId: String) {
    interface Callback {
        fun onLoaded(ad: InterstitialAd)
        fun onFailed()
        fun onDismissed()
    }

    var callback: Callback? = null
    var ad: InterstitialAd? = null
    var pendingShow = false
    var retryCount = 0
    val handler = Handler(Looper.getMainLooper())

    fun preload() {
        InterstitialAd.load(activity, unitId, AdRequest.Builder().build(), Loader(this))
    }

    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        pendingShow = false
        callback = null
        ad = null
    }

    private class Loader(val helper: InterstitialHelper) : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            helper.ad = ad
            ad.fullScreenContentCallback = Shown(helper)
            helper.callback?.onLoaded(ad)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            helper.callback?.onFailed()
        }
    }

    private class Shown(val helper: InterstitialHelper) : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            helper.ad = null
            helper.callback?.onDismissed()
        }
    }
}

/** Shows the helper's ad once it is loaded while a show is pending; until then retries every second, a few times. */
class InterstitialShowTask(val helper: InterstitialHelper) : Runnable {
    override fun run() {
        if (!helper.pendingShow) return
        val ad = helper.ad
        if (ad != null) {
            helper.pendingShow = false
            ad.show(helper.activity)
        } else if (helper.retryCount < 5) {
            helper.retryCount++
            helper.handler.postDelayed(InterstitialShowTask(helper), 1000)
        } else {
            helper.pendingShow = false
        }
    }
}

/** The "before" ad: kept in preloadedAd until it has been shown. */
class InterstitialCallback(val activity: downloadActivity) : InterstitialHelper.Callback {
    override fun onLoaded(ad: InterstitialAd) {
        activity.preloadedAd = ad
    }

    override fun onFailed() {}

    override fun onDismissed() {
        activity.preloadedAd = null
    }
}

/** The "after" ad: kept in interstitialAfter; once it is dismissed the screen navigates back. */
class InterstitialAfterCallback(val activity: downloadActivity) : FullScreenContentCallback(), InterstitialHelper.Callback {
    override fun onLoaded(ad: InterstitialAd) {
        activity.interstitialAfter = ad
    }

    override fun onFailed() {}

    override fun onDismissed() {
        activity.navigateBack()
    }

    override fun onAdDismissedFullScreenContent() {
        activity.navigateBack()
    }
}

/** 1: the "before" ad -> preloadedAd; 0: the "after" ad -> interstitialAfter. A failed load leaves them null. */
class InterstitialLoadCallback(val activity: downloadActivity, val kind: Int) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        if (kind == 1) {
            activity.preloadedAd = ad
        } else {
            ad.fullScreenContentCallback = InterstitialAfterCallback(activity)
            activity.interstitialAfter = ad
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {}
}
