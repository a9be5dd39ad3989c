/*
 * Callback that calls refreshPlace; MarkAction runs it after its permission request.
 */
package com.ellevel.ui.camera

/**
 * 重置相机。
 */
class ResetAction(private val activity: CameraActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshPlace()
    }
}
