/*
 * Callable that runs ComicCameraActivity.refreshPreview on its activity, for use wherever a
 * no-argument function is expected.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity

/**
 * 刷新照片
 */
class RefreshPhotosAction(
    private val activity: ComicCameraActivity
) : () -> Unit {
    override fun invoke() {
        ComicCameraActivity.refreshPreview(activity)
    }
}
