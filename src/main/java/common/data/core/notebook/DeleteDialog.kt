package common.data.core.notebook

import android.app.Activity
import app.ui.dialog.ConfirmDialog

/**
 * The notebook's yes/no delete question (the list screen names it ConfirmDialog): the app's
 * ConfirmDialog with the message and no title; confirming calls delete().
 */
class DeleteDialog(activity: Activity, message: String) {
    private val dialog = ConfirmDialog(activity, "", message)

    fun setCallback(callback: Callback) {
        dialog.setConfirmListener(object : ConfirmDialog.ConfirmListener {
            // Only confirming reaches the callback; dismissing the dialog calls nothing.
            override fun onConfirm() = callback.delete()
        })
    }

    fun setOnDeleteListener(listener: OnDeleteListener) = setCallback(listener)

    fun show() = dialog.show()

    interface Callback {
        fun delete()
    }

    /**
     * An OnDeleteListener is a Callback, so both setters register it the same way.
     */
    interface OnDeleteListener : Callback
}
