/*
 * Hands an AlbumLaunchWithCardAction to requestCameraPermission, so the album launch that carries
 * the card type goes through that call rather than starting directly.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity
import app.cookies.util.runAfterCheck as requestCameraPermission

/**
 * 相册权限请求（带证件类型）
 */
class AlbumPermissionWithCardAction(
    private val activity: ComicCameraActivity
) : () -> Unit {
    override fun invoke() {
        requestCameraPermission(activity, AlbumLaunchWithCardAction(activity))
    }
}
