/*
 * Hands an AlbumLaunchAction to requestCameraPermission, so opening the album goes through that
 * call instead of starting PhotoAlbumActivity directly.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity
import app.cookies.util.runAfterCheck as requestCameraPermission

/**
 * 相册权限请求
 */
class AlbumPermissionAction(
    private val activity: ComicCameraActivity
) : () -> Unit {
    override fun invoke() {
        requestCameraPermission(activity, AlbumLaunchAction(activity))
    }
}
