/*
 * Listener for the tag picker: a chosen mode is applied through ModeSelectedAction, run via the
 * aliased runIfActivity, and a reset clears markMode and empties the mark container.
 */
package com.ellevel.ui.camera

import android.widget.FrameLayout
import app.cookies.util.runIfActivity as withCameraPermission
import com.common.model.MarkMode
import com.syderia.app.camera.dialog.TagPickerDialog
import com.yn.magnifier.leying.R

/**
 * 选择对话框的回调：选中模式时在相机权限下应用，重置时清除模式和标记视图。
 */
class ModeSelectListener(private val activity: CameraActivity) : TagPickerDialog.SelectListener {
    override fun onItemSelected(mode: MarkMode) {
        activity.withCameraPermission(ModeSelectedAction(activity, mode))
    }

    override fun onReset() {
        activity.markMode = null
        activity.findViewById<FrameLayout>(R.id.home_camera_mark).removeAllViews()
    }
}
