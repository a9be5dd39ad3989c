/*
 * Opens PhotoAlbumActivity for a result, passing the again flag, selector number and content type,
 * each read through ComicCameraActivity's static getters at the moment of invocation.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity
import com.welbeno.camera2.PhotoAlbumActivity
import android.content.Intent

/**
 * 打开相册操作
 */
class AlbumLaunchAction(
    private val activity: ComicCameraActivity
) : () -> Unit {
    override fun invoke() {
        // The result comes back to the activity with request code 700.
        activity.startActivityForResult(
            Intent(activity, PhotoAlbumActivity::class.java)
                .putExtra("isagin", ComicCameraActivity.getIsAgain(activity))
                .putExtra("isSelectorqNumber", ComicCameraActivity.getSelectorNumber(activity))
                .putExtra("contentType", ComicCameraActivity.getContentType(activity)),
            700
        )
    }
}
