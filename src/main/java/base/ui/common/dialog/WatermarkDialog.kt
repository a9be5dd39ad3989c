package base.ui.common.dialog

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import app.ui.dialog.BaseDialog
import com.yn.magnifier.leying.R

/**
 * Asks for a watermark text (at most 30 characters): the title, an input showing the hint, cancel
 * and confirm. Confirm hands the trimmed text (empty when none) to the listener and closes.
 */
class WatermarkDialog(activity: Activity, private val title: String, private val hint: String) : BaseDialog(activity) {

    /**
     * Gets the trimmed input, which is an empty string when the user typed nothing.
     */
    interface Callback {
        fun onConfirm(content: String)
    }

    override val layoutId: Int = R.layout.dialog_watermark
    private var listener: Callback? = null

    fun setConfirmListener(listener: Callback) {
        this.listener = listener
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_title).text = title
        val input = findViewById<EditText>(R.id.et_watermark)
        input.hint = hint
        findViewById<TextView>(R.id.tv_cancle).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Trimmed, so input of only spaces arrives as an empty string. With no listener set,
            // confirm just closes the dialog.
            listener?.onConfirm(input.text.toString().trim())
            dismiss()
        }
    }
}
