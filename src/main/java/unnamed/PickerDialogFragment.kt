/*
 * Builds either a date picker or a time picker, seeded from the Calendar stored in the arguments
 * under "Calender", with the hosting downloadActivity as both the context and the result listener.
 * The companion keeps one slot for a time picker instance and one for a date picker instance.
 */
package unnamed

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment
import com.selritec.kherod.uygdl.activity.downloadActivity
import java.util.Calendar

/** kind 0 picks a date, 1 a time; the host downloadActivity receives the result. */
class PickerDialogFragment(val kind: Int = 0) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws if the fragment was created without arguments, and the cast
        // needs a Calendar stored under this exact key.
        val c = requireArguments().getSerializable("Calender") as Calendar
        val host = requireActivity() as downloadActivity
        return if (kind == 1) {
            TimePickerDialog(host, host, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(host))
        } else {
            DatePickerDialog(host, host, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        }
    }

    companion object {
        @JvmStatic
        var timePicker: PickerDialogFragment? = null
        @JvmStatic
        var datePicker: PickerDialogFragment? = null
    }
}
