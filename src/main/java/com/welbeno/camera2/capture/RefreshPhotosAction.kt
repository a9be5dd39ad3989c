package com.welbeno.camera2.capture

/**
 * 刷新照片
 */
class RefreshPhotosAction(
    private val activity: ComicCameraActivity
) : () -> Unit {
    override fun invoke() {
        // Delegates entirely to refreshPreview.
        ComicCameraActivity.refreshPreview(activity)
    }
}
