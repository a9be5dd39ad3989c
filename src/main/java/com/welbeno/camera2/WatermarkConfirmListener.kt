/*
 * Forwards the confirmed watermark text from the dialog to WatermarkApplyTask, which is run
 * through runOnUi with the activity.
 */
package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import base.ui.common.dialog.WatermarkDialog
import app.cookies.util.runOnUi

class WatermarkConfirmListener constructor(private val activity : PhotoEditActivity) : WatermarkDialog.Callback {
    override public fun onConfirm(content : kotlin.String) {
        runOnUi(activity, WatermarkApplyTask(content, activity))
    }
}
