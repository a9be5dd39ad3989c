package com.bridavel.kdksw.camdkl

import android.view.View
import android.widget.LinearLayout
import app.cookies.util.runIfActivity as refreshModeView

/**
 * Invoked as a plain function; all work runs inside camera.refreshModeView, so nothing here
 * touches views outside that callback.
 */
class ModeRefreshDispatcher(val camera: LSOJDSTA): () -> Unit {
    override fun invoke() {
        camera.refreshModeView {

            // 按当前模式把照片显示到对应的视图
            when (camera.jigsawLayout) {
                0 -> {
                    val uri = camera.savedImageUri
                    // Mode 0 looks the view up on the camera itself; every other mode looks it up
                    // under jigsawView instead.
                    val imageView = camera.findViewById<View>(2131230980)
                    camera.showPhoto(uri, imageView)
                }
                1 -> {
                    val uri = camera.savedImageUri
                    // If jigsawView is null or the view is missing, the safe call yields null and
                    // the cast to LinearLayout throws, so jigsawView must be set before modes 1 to
                    // 6 refresh.
                    val imageView = camera.jigsawView?.findViewById<LinearLayout>(2131231500) as LinearLayout
                    camera.showPhoto(uri, imageView)
                }

                2 -> {
                    val uri = camera.savedImageUri
                    val imageView = camera.jigsawView?.findViewById<LinearLayout>(2131231515) as LinearLayout
                    camera.showPhoto(uri, imageView)
                }

                3 -> {
                    val uri = camera.savedImageUri
                    val imageView = camera.jigsawView?.findViewById<LinearLayout>(2131231510) as LinearLayout
                    camera.showPhoto(uri, imageView)
                }

                4 -> {
                    val uri = camera.savedImageUri
                    val imageView = camera.jigsawView?.findViewById<LinearLayout>(2131231497) as LinearLayout
                    camera.showPhoto(uri, imageView)
                }

                5 -> {
                    val uri = camera.savedImageUri
                    val imageView = camera.jigsawView?.findViewById<LinearLayout>(2131231493) as LinearLayout
                    camera.showPhoto(uri, imageView)
                }

                6 -> {
                    val uri = camera.savedImageUri
                    val imageView = camera.jigsawView?.findViewById<LinearLayout>(2131231507) as LinearLayout
                    camera.showPhoto(uri, imageView)
                }
            }

        }
    }
}
