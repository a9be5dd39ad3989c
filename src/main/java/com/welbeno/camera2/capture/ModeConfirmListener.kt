/*
 * ConfirmDialog confirm handler whose effect depends on mode. Mode 4 finishes the activity, and
 * every other mode first resets the camera. After the reset, mode 0 applies value. Mode 3 with
 * content type 1 selects rb_take_more and hides ly_camera. Modes other than 0 show a toast when
 * the content type is not 1.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton

import app.ui.dialog.ConfirmDialog
import common.util.tools.ToastUtil
import com.yn.magnifier.leying.R

/**
 * 确认对话框回调，根据mode执行不同操作
 */
class ModeConfirmListener(
    private val mode: Int,
    private val activity: ComicCameraActivity,
    private val value: Int
) : ConfirmDialog.ConfirmListener {
    override fun onConfirm() {
        if (mode == 4) {
            activity.finish()
            return
        }
        ComicCameraActivity.resetCamera(activity)
        // Modes other than 0 stop at the toast unless getContentType returns 1. The toast text is
        // chosen by mode 1 versus any other mode.
        if (!(mode == 0 || ComicCameraActivity.getContentType(activity) == 1)) {
            ToastUtil.showToast(if (mode == 1) "启用单张拍摄" else "启用多张拍摄")
            return
        }
        // value is written as both the flash mode and the content type before the UI is updated
        // for it; for example, value 1 sets both to 1.
        if (mode == 0) {
            ComicCameraActivity.setFlashModeValue(activity, value)
            ComicCameraActivity.setContentType(activity, value)
            ComicCameraActivity.updateUiForModeOf(activity, value)
            return
        }
        // Only content type 1 reaches this point. Modes such as 1 or 2 return here with no further
        // effect.
        if (mode != 3) {
            return
        }
        activity.findViewById<RadioButton>(R.id.rb_take_more).setSelected(true)
        activity.findViewById<LinearLayout>(R.id.ly_camera).setVisibility(View.GONE)
    }
}
