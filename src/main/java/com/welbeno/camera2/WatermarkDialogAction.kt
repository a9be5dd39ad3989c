/*
 * Shows the activity's watermark dialog. The dialog is created on first use, and a new confirm
 * listener is attached each time before it is shown.
 */
package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import base.ui.common.dialog.WatermarkDialog

class WatermarkDialogAction constructor(private val activity : PhotoEditActivity) : () -> Unit {
    override public fun invoke() {
        if (activity.watermarkDialog == null)
            activity.watermarkDialog = WatermarkDialog(activity, "添加水印", "请输入30字以下水印内容")
        activity.watermarkDialog!!.setConfirmListener(WatermarkConfirmListener(activity))
        activity.watermarkDialog!!.show()
    }
}
