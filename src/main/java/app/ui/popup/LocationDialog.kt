/*
 * Shows a dimmed dialog whose layout hosts an ad container and a cancel button that closes it.
 */
package app.ui.popup

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.yn.magnifier.leying.R

import app.ui.dialog.BaseDialog

import app.cookies.util.showAd

class LocationDialog (context: Context): BaseDialog(context) {
    override val layoutId: Int = R.layout.dialog_location

    private var context: Context? = context

    override fun getEmptyView(): Nothing? {
        return null
    }

    /**
     * The window behind the dialog is darkened at 0.8 of full dim.
     */
    override fun getDimAmount(): Float {
        return 0.8f

    }

    override fun getHeaderView(): Nothing? {
        return null
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        val parentLayout = findViewById<FrameLayout>(R.id.fy_location)
        // The stored context is cast to Activity, so the dialog must be built with an Activity
        // context or this throws ClassCastException.
        showAd(context as Activity,parentLayout,1)
        // 设置事件监听
        findViewById<TextView>(R.id.bt_cancle).setOnClickListener { onCancelClick(it) }
    }
    private fun onCancelClick(view: View) {
        dismiss()
    }
}
