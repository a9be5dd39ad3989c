/*
 * Shows a confirmation that retaking deletes the current image, creating the ConfirmDialog only
 * once. Each call attaches a new RetakeDialogConfirmAction and resets the title and content after
 * showing.
 */
package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import app.ui.dialog.ConfirmDialog

class RetakeDialogAction(private val activity: PhotoEditActivity) : () -> Unit {
    override fun invoke() {
        if (activity.tipDialog == null) {
            activity.tipDialog = ConfirmDialog(activity, "重拍替换", "重拍替换将删除当前图片，确定重拍吗？")
        }
        activity.tipDialog!!.setConfirmListener(RetakeDialogConfirmAction(activity))
        activity.tipDialog!!.show()
        activity.tipDialog!!.setTitle("重拍替换")
        activity.tipDialog!!.setContent("重拍替换将删除当前图片，确定重拍吗？")
    }
}
