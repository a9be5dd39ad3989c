package com.bridavel.kdksw.camdkl

import android.Manifest
import android.content.res.Configuration
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.yn.magnifier.leying.R
import app.permissions.rx.CountdownListener as PermissionChecker

/**
 * Invoked with no arguments as a click handler; toggles the activity's jigsaw flag and reconfigures
 * the camera toolbar to match the new state.
 */
class PermissionCheckAction(private val activity: LSOJDSTA) : () -> Unit {
    override fun invoke() {
        // Without camera permission nothing is toggled; state 0 is requested instead so the jigsaw
        // flag and views stay unchanged.
        if (PermissionChecker(activity).hasPermission(Manifest.permission.CAMERA)) {
            // The flag is flipped first, so every later isJigsaw() check sees the new value, not the
            // one at click time.
            activity.setJigsaw(!activity.isJigsaw())
            activity.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT)

            // 更新连拍图标
            val drawable = activity.resources.getDrawable(2131492918, null)
            // setCompoundDrawables draws nothing for a drawable without bounds, so each icon gets
            // its intrinsic minimum size first.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            activity.findViewById<TextView>(R.id.home_camera_image_continuous).setCompoundDrawables(null, drawable, null, null)
            // The continuous-shot tip is hidden and cleared in both branches, before either mode
            // is applied.
            activity.findViewById<LinearLayout>(R.id.home_camera_tip_continuous).visibility = View.GONE
            activity.findViewById<TextView>(R.id.home_camera_tip_continuous_model).text = ""

            // Jigsaw selects camera mode 1 and shows the palaces and return controls; no jigsaw
            // returns to normal mode 1 and restores the continuous, watermark and location views.
            if (activity.isJigsaw()) {
                activity.setCameraMode(1)
                val newDrawable = activity.resources.getDrawable(2131492921, null)
                newDrawable.setBounds(0, 0, newDrawable.minimumWidth, newDrawable.minimumHeight)
                activity.findViewById<TextView>(R.id.home_camera_image_jigsaw).setCompoundDrawables(null, newDrawable, null, null)
                activity.findViewById<TextView>(R.id.home_camera_image_continuous).visibility = View.GONE

                val palacesDrawable = activity.resources.getDrawable(2131492927, null)
                palacesDrawable.setBounds(0, 0, palacesDrawable.minimumWidth, palacesDrawable.minimumHeight)
                activity.findViewById<TextView>(R.id.home_camera_image_palaces).setCompoundDrawables(null, palacesDrawable, null, null)
                activity.findViewById<TextView>(R.id.home_camera_image_palaces).visibility = View.VISIBLE
                activity.findViewById<ImageView>(R.id.home_camera_jigsaw_return).visibility = View.VISIBLE
                activity.findViewById<LinearLayout>(R.id.ll_shuiyin).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.ll_weizhi).visibility = View.GONE
                activity.findViewById<FrameLayout>(R.id.home_camera_mark).visibility = View.GONE
            } else {
                activity.setCameraMode(1)
                val jigsawDrawable = activity.resources.getDrawable(2131492927, null)
                jigsawDrawable.setBounds(0, 0, jigsawDrawable.minimumWidth, jigsawDrawable.minimumHeight)
                activity.findViewById<TextView>(R.id.home_camera_image_jigsaw).setCompoundDrawables(null, jigsawDrawable, null, null)
                activity.findViewById<TextView>(R.id.home_camera_image_continuous).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.home_camera_image_palaces).visibility = View.GONE
                activity.findViewById<ImageView>(R.id.home_camera_jigsaw_return).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.ll_shuiyin).visibility = View.VISIBLE
                activity.findViewById<LinearLayout>(R.id.ll_weizhi).visibility = View.VISIBLE
                activity.findViewById<FrameLayout>(R.id.home_camera_mark).visibility = View.VISIBLE
            }

            // Runs after either branch, so the preview is paused on every permitted toggle.
            activity.applySettings()
        } else {
            activity.updateState(0, true)
        }
    }
}
