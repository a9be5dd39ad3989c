/*
 * Stores the chosen mode on the activity, calls showMark, then dismisses the picker if one has
 * been created.
 */
package com.ellevel.ui.camera

import com.common.model.MarkMode

/**
 * 应用所选模式、释放相机并关闭选择对话框。
 */
class ModeSelectedAction(
        private val activity: CameraActivity,
        private val mode: MarkMode
) : () -> Unit {
    override fun invoke() {
        activity.markMode = mode
        activity.showMark()
        if (activity.tagPicker != null) {
            activity.tagPicker!!.dismiss()
        }
    }
}
