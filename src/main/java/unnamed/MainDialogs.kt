/*
 * Dialog pieces for the main screen: a URL dialog whose confirm button is validated by UrlClick,
 * plus listeners for the volume dialog and a snackbar. VolumeOk saves the chosen level, and the
 * others only dismiss.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.MainActivity

class UrlDialog(context: Context) : Dialog(context) {
    /**
     * Must be assigned before UrlClick runs, or reading it throws.
     */
    lateinit var binding: DialogAddUrlBinding
    var listener: UrlDialogHost? = null
}

/** Confirm button of the URL dialog: an empty URL marks the field, any other goes to the listener. */
class UrlClick(val dialog: UrlDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        val field = dialog.binding.urlEditText
        val url = field.text.toString().trim()
        // Whitespace-only input trims to empty; the dialog stays open with the error shown on the
        // field.
        if (url.isEmpty()) {
            field.error = dialog.context.getString(R.string.main_url_empty)
        } else {
            dialog.listener?.onUrlConfirmed(url)
            dialog.dismiss()
        }
    }
}

class VolumeOk(val seekBar: ProgressBar, val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putInt(activity.getString(R.string.soundKey), seekBar.progress).apply()
        dialog.dismiss()
    }
}

class VolumeCancel : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

class CloseClick(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.volumeDialog?.dismiss()
    }
}

class SnackClick(val bar: Snackbar) : View.OnClickListener {
    override fun onClick(v: View) {
        bar.dismiss()
    }
}
