/*
 * Shows the tag picker, creating it only on first use and attaching a ModeSelectListener then, so
 * later calls reuse the same dialog and listener.
 */
package com.ellevel.ui.camera

import com.syderia.app.camera.dialog.TagPickerDialog

/**
 * 按需创建选择对话框并显示。
 */
class ShowPickerAction(private val activity: CameraActivity) : () -> Unit {
    override fun invoke() {
        if (activity.tagPicker == null) {
            activity.tagPicker = TagPickerDialog(activity)
            if (activity.tagPicker != null) {
                activity.tagPicker!!.setSelectListener(ModeSelectListener(activity))
            }
        }
        if (activity.tagPicker != null) {
            activity.tagPicker!!.show()
        }
    }
}
