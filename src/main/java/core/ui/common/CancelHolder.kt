/*
 * A confirmation dialog on the shared confirm layout: the caller sets a callback and then shows
 * it. Both buttons close it, and only confirm runs the callback.
 */
package core.ui.common

import android.content.Context
import android.view.View
import android.widget.TextView
import app.ui.dialog.BaseDialog
import com.yn.magnifier.leying.R

/** Question before withdrawing consent to the agreements. Confirm closes it and runs the callback. */
class CancelHolder(context: Context) : BaseDialog(context) {

    interface Callback {
        fun onComplete()
    }

    /**
     * Null until setOnDismissListener is called; a confirm tap with no callback only closes the
     * dialog.
     */
    private var callback: Callback? = null

    override val layoutId: Int = R.layout.dialog_confirm

    fun setOnDismissListener(callback: Callback) {
        this.callback = callback
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_title).text = "撤销协议"
        findViewById<TextView>(R.id.tv_content).text = "撤销同意《用户协议》和《隐私政策》后，将无法继续使用本应用，确定撤销吗？"
        findViewById<TextView>(R.id.tv_confirm).text = "确定撤销"
        findViewById<View>(R.id.tv_cancle).setOnClickListener { dismiss() }
        findViewById<View>(R.id.tv_confirm).setOnClickListener {
            // Closed before the callback runs, so a callback that throws still leaves it closed.
            dismiss()
            callback?.onComplete()
        }
    }
}
