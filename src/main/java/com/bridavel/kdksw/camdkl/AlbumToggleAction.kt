/*
 * Cycles the camera screen's capture mode through three values on each invocation and updates that
 * screen to match. AlbumToggleAction is a no-argument function object, so it fits wherever a () ->
 * Unit callback is expected. Invoke calls checkPermissions with the camera permissions and passes
 * it a lambda that does the switch. That lambda reads and writes camera.cameraMode, the state
 * shared with LSOJDSTA, and swaps the icon, the tip text and the overlay views.
 */
package com.bridavel.kdksw.camdkl

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.yn.magnifier.leying.R
import app.cookies.util.checkPermission as checkPermissions
import app.cookies.util.getCameraPermissions

/**
 * Holds the screen it acts on, and every invoke reads and changes that same instance, so the
 * chosen mode carries over from one call to the next.
 */
class AlbumToggleAction(val camera: LSOJDSTA): () -> Unit {
    override fun invoke() {
        camera.checkPermissions(getCameraPermissions(),
            0,
            "isAblumImag") {
            // 在普通、5张连拍、10张连拍模式之间循环切换
            when (camera.cameraMode) {
                // Example: from 1 the next call gives 5, then 10, then 1 again; a value other than
                // 1, 5 or 10 matches no branch and leaves the mode and views unchanged.
                1 -> {
                    // 切换到5张连拍模式
                    camera.cameraMode = 5
                    // Runs after cameraMode has been updated, so the new value is already set when
                    // the rebind happens.
                    camera.rebindCamera()
                    val drawable3 = camera.resources.getDrawable(2131492920, null)
                    // setCompoundDrawables draws using the drawable's own bounds, so they are
                    // first set from its minimum size; without them the icon has zero size.
                    drawable3.setBounds(0, 0, drawable3.minimumWidth, drawable3.minimumHeight)
                    camera.findViewById<TextView>(R.id.home_camera_image_continuous).setCompoundDrawables(null, drawable3, null, null)
                    camera.findViewById<LinearLayout>(R.id.home_camera_tip_continuous).visibility = View.VISIBLE
                    camera.findViewById<TextView>(R.id.home_camera_tip_continuous_model).text = "5张连拍模式"
                    // Both burst modes hide these overlay views, and the return to mode 1 shows
                    // them again.
                    camera.findViewById<LinearLayout>(R.id.ll_shuiyin).visibility = View.GONE
                    camera.findViewById<LinearLayout>(R.id.ll_weizhi).visibility = View.GONE
                    camera.findViewById<FrameLayout>(R.id.home_camera_mark).visibility = View.GONE
                }
                5 -> {
                    // 切换到10张连拍模式
                    camera.cameraMode = 10
                    camera.rebindCamera()
                    val drawable3 = camera.resources.getDrawable(2131492919, null)
                    drawable3.setBounds(0, 0, drawable3.minimumWidth, drawable3.minimumHeight)
                    camera.findViewById<TextView>(R.id.home_camera_image_continuous).setCompoundDrawables(null, drawable3, null, null)
                    camera.findViewById<LinearLayout>(R.id.home_camera_tip_continuous).visibility = View.VISIBLE
                    camera.findViewById<TextView>(R.id.home_camera_tip_continuous_model).text = "10张连拍模式"
                    camera.findViewById<LinearLayout>(R.id.ll_shuiyin).visibility = View.GONE
                    camera.findViewById<LinearLayout>(R.id.ll_weizhi).visibility = View.GONE
                    camera.findViewById<FrameLayout>(R.id.home_camera_mark).visibility = View.GONE
                }
                10 -> {
                    // 切换回普通模式
                    camera.cameraMode = 1
                    val drawable3 = camera.resources.getDrawable(2131492918, null)
                    drawable3.setBounds(0, 0, drawable3.minimumWidth, drawable3.minimumHeight)
                    camera.findViewById<TextView>(R.id.home_camera_image_continuous).setCompoundDrawables(null, drawable3, null, null)
                    camera.findViewById<LinearLayout>(R.id.home_camera_tip_continuous).visibility = View.GONE
                    // Clears the tip text so no burst label remains once normal mode is back.
                    camera.findViewById<TextView>(R.id.home_camera_tip_continuous_model).text = ""
                    camera.findViewById<LinearLayout>(R.id.ll_shuiyin).visibility = View.VISIBLE
                    camera.findViewById<LinearLayout>(R.id.ll_weizhi).visibility = View.VISIBLE
                    camera.findViewById<FrameLayout>(R.id.home_camera_mark).visibility = View.VISIBLE
                }
            }
        }
    }
}
