package core.ui.common

import android.content.Context
import android.view.View
import android.widget.TextView
import app.ui.dialog.BaseDialog
import com.yn.magnifier.leying.R

/**
 * Account deletion question: type 0 is the first step, type 1 the final confirmation. Confirm
 * closes it and runs the callback; cancel only closes it.
 */
class AccountDialog(context: Context, private val type: Int) : BaseDialog(context) {

    interface Callback {
        fun onComplete()
    }

    private var callback: Callback? = null

    override val layoutId: Int = R.layout.dialog_confirm

    /**
     * Despite its name, this callback runs only on confirm, after the dialog has closed.
     */
    fun setOnDismissListener(callback: Callback) {
        this.callback = callback
    }

    override fun initView() {
        // Any type other than 0 gets the final-step texts.
        findViewById<TextView>(R.id.tv_title).text = if (type == 0) "注销账号" else "确认注销"
        findViewById<TextView>(R.id.tv_content).text = if (type == 0)
            "注销后，账号下的登录信息将被清除且无法恢复，确定要注销账号吗？"
        else "这是最后一步，确认后账号将被注销，应用将退出。"
        findViewById<TextView>(R.id.tv_confirm).text = if (type == 0) "继续注销" else "确认注销"
        findViewById<View>(R.id.tv_cancle).setOnClickListener { dismiss() }
        findViewById<View>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            callback?.onComplete()
        }
    }
}
