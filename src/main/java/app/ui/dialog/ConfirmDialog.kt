/*
 * Shows a confirmation dialog, built on BaseDialog, with a title, a message and confirm and cancel
 * buttons. initView wires both buttons and fills the text views from the constructor values. A
 * click on either button calls its optional listener and then dismisses the dialog. setContent and
 * setTitle can rewrite the text views afterwards.
 */
package app.ui.dialog

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.cookies.LocationHelper
import com.yn.magnifier.leying.R

class ConfirmDialog(
    context: Context,
    private var title: String,
    private var content: String,
    private var showCancel: Boolean = true,
    private var confirmText: String? = null,
    private var cancelText: String = "取消"
) : BaseDialog(context) {

    override val layoutId: Int = 2131427399
    private var confirmListener: ConfirmListener? = null
    private var cancelListener: CancelListener? = null

    override fun initView() {
        findViewById<TextView>(R.id.tv_cancle).setOnClickListener {
            onCancelClick(it)
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            onConfirmClick(it)
        }
        // A null or empty title hides the title view, and setTitle later only changes its text, so
        // the view stays hidden.
        if (title.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_title).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_title).text = title
        }
        findViewById<TextView>(R.id.tv_content).text = content
        if (!showCancel) {
            findViewById<TextView>(R.id.tv_cancle).visibility = View.GONE
        }
        // With no confirmText the layout's own confirm label stays, while the cancel label is
        // always overwritten.
        if (confirmText != null) {
            findViewById<TextView>(R.id.tv_confirm).text = confirmText
        }
        findViewById<TextView>(R.id.tv_cancle).text = cancelText
        // The owner context must be an Activity, or this cast throws ClassCastException.
        val activity = getOwnerContext() as Activity
        val container = findViewById<FrameLayout>(R.id.fl_container)
        LocationHelper.setupContainer(activity, container, 1)
    }

    /**
     * The listener runs before dismiss, and with no listener set the click only dismisses.
     */
    fun onConfirmClick(view: View) {
        confirmListener?.onConfirm()
        dismiss()
    }

    fun onCancelClick(view: View) {
        cancelListener?.onCancel()
        dismiss()
    }

    override fun getWidthRatio(): Float {
        return 0.8f
    }

    override fun getCustomView(): Void? {
        return null
    }

    override fun getFooterView(): Void? {
        return null
    }

    /**
     * Each setter replaces any earlier listener, so only one listener of each kind is kept.
     */
    fun setConfirmListener(listener: ConfirmListener) {
        this.confirmListener = listener
    }

    fun setCancelListener(listener: CancelListener) {
        this.cancelListener = listener
    }

    fun setContent(tip: String) {
        findViewById<TextView>(R.id.tv_content).text = tip
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tv_title).text = title
    }


    interface ConfirmListener {
        fun onConfirm()
    }

    interface CancelListener {
        fun onCancel()
    }

}
