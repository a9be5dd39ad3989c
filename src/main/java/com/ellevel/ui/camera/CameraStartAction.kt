/*
 * Runs as a no-argument callback: with camera permission it calls toggleCamera on the activity,
 * otherwise it calls updateState(0, true).
 */
package com.ellevel.ui.camera

import android.Manifest
import app.permissions.rx.CountdownListener

/**
 * 有相机权限时切换相机，否则更新状态。
 */
class CameraStartAction(private val activity: CameraActivity) : () -> Unit {
    override fun invoke() {
        if (CountdownListener(activity).hasPermission(Manifest.permission.CAMERA)) {
            activity.toggleCamera()
        } else {
            activity.updateState(0, true)
        }
    }
}
