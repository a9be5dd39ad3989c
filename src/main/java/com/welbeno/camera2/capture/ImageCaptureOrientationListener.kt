/*
 * Maps device orientation degrees to a Surface rotation and sets it as the target rotation of the
 * current ImageCapture, so captures follow how the device is held.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity
import android.view.OrientationEventListener
import android.view.Surface

/**
 * 方向监听
 */
class ImageCaptureOrientationListener(
    private val activity: ComicCameraActivity
) : OrientationEventListener(activity) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return
        }
        // The mapping runs opposite to the degrees, so 90 gives ROTATION_270 and 270 gives
        // ROTATION_90. The ranges 315..359 and 0..44 fall through to ROTATION_0.
        val rotation = when (orientation) {
            in 45..134 -> Surface.ROTATION_270
            in 135..224 -> Surface.ROTATION_180
            in 225..314 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        ComicCameraActivity.getImageCapture(activity)?.let { it.setTargetRotation(rotation) }
    }
}
