/*
 * Handles the mark button: when a mark mode is set and the mark container is visible, it requests
 * permission through the aliased checkPermission and, from its callback, runs ResetAction; in
 * every other case it shows a LocationDialog.
 */
package com.ellevel.ui.camera

import android.view.View
import android.widget.FrameLayout
import app.cookies.util.getPermissionHandler
import app.cookies.util.checkPermission as requestLocationPermission
import app.ui.popup.LocationDialog
import com.yn.magnifier.leying.R

/**
 * 已有模式且标记可见时先申请权限再重置相机，否则显示对话框。
 */
class MarkAction(private val activity: CameraActivity) : () -> Unit {
    override fun invoke() {
        // The permission path is only taken when markMode is set and the mark view is visible.
        if (activity.markMode != null) {
            val mark: View = activity.findViewById<FrameLayout>(R.id.home_camera_mark)
            if (mark.visibility == View.VISIBLE) {
                activity.requestLocationPermission(
                        getPermissionHandler(),
                        3,
                        "isWeizhi"
                ) { ResetAction(activity)() }
                // Returning here keeps the dialog from also showing.
                return
            }
        }
        LocationDialog(activity).show()
    }
}
