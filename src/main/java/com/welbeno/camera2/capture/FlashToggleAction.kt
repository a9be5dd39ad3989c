/*
 * Flips the activity's stored flash mode between FLASH_MODE_OFF and FLASH_MODE_ON. It then pushes
 * the new value to the current ImageCapture, if one exists.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity
import androidx.camera.core.ImageCapture

/**
 * 切换闪光灯操作
 */
class FlashToggleAction(
    private val activity: ComicCameraActivity
) : () -> Unit {
    override fun invoke() {
        // Any stored mode other than OFF, including AUTO, switches to OFF.
        if (ComicCameraActivity.readFlashMode(activity) == ImageCapture.FLASH_MODE_OFF) {
            ComicCameraActivity.setFlashModeOf(activity, ImageCapture.FLASH_MODE_ON)
        } else {
            ComicCameraActivity.setFlashModeOf(activity, ImageCapture.FLASH_MODE_OFF)
        }
        // When ImageCapture is null, only the stored mode changes.
        ComicCameraActivity.getImageCapture(activity)?.let { it.setFlashMode(ComicCameraActivity.readFlashMode(activity)) }
    }
}
