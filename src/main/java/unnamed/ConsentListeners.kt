package unnamed

import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.selritec.kherod.uygdl.activity.downloadActivity

class ConsentUpdateListener(val activity: downloadActivity, val n: Int) : ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun onConsentInfoUpdateSuccess() {
        val canRequestAds = activity.consentInformation!!.canRequestAds()
        DownloadPrefsHelper.setCanRequestAds(activity, canRequestAds)
        if (canRequestAds) activity.setupAds()
    }
}

/** Consent could not be updated: ads stay off and nothing is shown. */
class ConsentErrorListener(val n: Int) : ConsentInformation.OnConsentInfoUpdateFailureListener {
    override fun onConsentInfoUpdateFailure(error: FormError) {}
}
