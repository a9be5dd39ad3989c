/*
 * Callable that forwards to ComicCameraActivity.onCameraPermissionResult for its activity, for use
 * wherever a no-argument function is expected.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity

/**
 * 相机权限回调
 */
class CameraPermissionCallback(private val activity: ComicCameraActivity) : () -> Unit {
    override fun invoke() {
        ComicCameraActivity.onCameraPermissionResult(activity)
    }
}
