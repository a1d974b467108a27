// Stand-in for the animated bottom navigation bar library, which is not served on Maven Central:
// a plain row of icon buttons, one per NavModel, the shown one highlighted.
package unnamed

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.selritec.kherod.uygdl.R

class NavModel(val id: Int, val icon: Int)

class BottomNavigation(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val models = ArrayList<NavModel>()
    private var listener: ((NavModel) -> Unit)? = null
    var selectedId = -1
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setBackgroundColor(ContextCompat.getColor(context, R.color.navBackground))
    }

    fun add(model: NavModel) {
        models.add(model)
        val button = ImageButton(context)
        button.setImageResource(model.icon)
        button.setBackgroundColor(0)
        button.setOnClickListener {
            show(model.id, true)
            listener?.invoke(model)
        }
        addView(button, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    /**
     * The animate flag is ignored: the highlight moves at once, whereas the library's show
     * animates the change when the flag is set.
     */
    fun show(id: Int, animate: Boolean) {
        selectedId = id
        models.forEachIndexed { i, m ->
            getChildAt(i).setBackgroundColor(
                if (m.id == id) ContextCompat.getColor(context, R.color.navSelected) else 0
            )
        }
    }

    fun setOnClickMenuListener(listener: (NavModel) -> Unit) {
        this.listener = listener
    }
}
