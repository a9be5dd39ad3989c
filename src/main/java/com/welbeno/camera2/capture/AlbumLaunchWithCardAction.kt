/*
 * Opens PhotoAlbumActivity for a result like AlbumLaunchAction, but also sends the card type, so
 * four extras are read from the activity on each call.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity
import com.welbeno.camera2.PhotoAlbumActivity
import android.content.Intent

/**
 * 打开相册操作（带证件类型）
 */
class AlbumLaunchWithCardAction(
    private val activity: ComicCameraActivity
) : () -> Unit {
    override fun invoke() {
        // Request code 700 is the same one AlbumLaunchAction uses, so a result handler cannot tell
        // the two launches apart by code alone.
        activity.startActivityForResult(
            Intent(activity, PhotoAlbumActivity::class.java)
                .putExtra("isagin", ComicCameraActivity.getIsAgain(activity))
                .putExtra("cardType", ComicCameraActivity.getCardType(activity))
                .putExtra("contentType", ComicCameraActivity.getContentType(activity))
                .putExtra("isSelectorqNumber", ComicCameraActivity.getSelectorNumber(activity)),
            700
        )
    }
}
