package common.lib.base.dialog

import android.content.Context

/**
 * The confirm dialog in the form the translation screen calls it: title and message settable as
 * properties (applied to the dialog on screen), setOnConfirm(OnConfirmListener). It shows
 * app.ui.dialog.ConfirmDialog (showCancel false = one button); both buttons close it.
 */
class ConfirmDialog @JvmOverloads constructor(context: Context, title: String, message: String, showCancel: Boolean = true) {

    private val dialog = app.ui.dialog.ConfirmDialog(context, title, message, showCancel)

    var title: String = title
        set(value) {
            field = value
            // Before show, the value is only kept here, and the dialog keeps the constructor's
            // text.
            if (dialog.isShowing) dialog.setTitle(value)
        }

    var message: String = message
        set(value) {
            field = value
            // The same rule holds for the message: it is applied only while the dialog is showing.
            if (dialog.isShowing) dialog.setContent(value)
        }

    interface OnConfirmListener {
        fun onConfirm()
    }

    fun setOnConfirm(listener: OnConfirmListener) = dialog.setConfirmListener(object : app.ui.dialog.ConfirmDialog.ConfirmListener {
        override fun onConfirm() = listener.onConfirm()
    })

    fun show() = dialog.show()
}
