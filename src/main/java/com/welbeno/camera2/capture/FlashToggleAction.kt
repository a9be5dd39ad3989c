package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity

/**
 * 切换闪光灯操作
 */
class FlashToggleAction(
    private val activity: ComicCameraActivity
) : () -> Unit {
    override fun invoke() {
        // Mode 2 switches to 1, and any other value switches to 2, so an unknown mode ends up at
        // 2.
        if (ComicCameraActivity.readFlashMode(activity) == 2) {
            ComicCameraActivity.setFlashModeOf(activity, 1)
        } else {
            ComicCameraActivity.setFlashModeOf(activity, 2)
        }
        // Reads the mode back after setting it. Without an ImageCapture, only the stored mode
        // changes.
        ComicCameraActivity.getImageCapture(activity)?.let { it.setFlashMode(ComicCameraActivity.readFlashMode(activity)) }
    }
}
