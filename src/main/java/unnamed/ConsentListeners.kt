package unnamed

import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.selritec.kherod.uygdl.activity.downloadActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ConsentUpdateListener(val activity: downloadActivity) : ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun onConsentInfoUpdateSuccess() {
        val canRequestAds = activity.consentInformation!!.canRequestAds()
        DownloadPrefsHelper.setCanRequestAds(activity, canRequestAds)
        if (!canRequestAds) return
        activity.admob = PremiumChecker.status
        if (activity.admob != null || PremiumChecker.isPremium(activity)) {
            activity.setupAds()
            return
        }
        // Unknown status: fetched as MainActivity.initAds does; on an error the stored ids still load, with no banner.
        activity.disposables.add(activity.apiService!!.fetchStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ activity.admob = it; activity.setupAds() }, { activity.setupAds() }))
    }
}

/** Consent could not be updated: ads stay off and nothing is shown. */
class ConsentErrorListener : ConsentInformation.OnConsentInfoUpdateFailureListener {
    override fun onConsentInfoUpdateFailure(error: FormError) {}
}
