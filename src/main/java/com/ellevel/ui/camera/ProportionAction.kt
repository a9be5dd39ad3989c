/*
 * Cycles the preview aspect by comparing the current preview height with heights derived from
 * previewWidth, picks the next targetSize and label, then calls applyTargetSize and applySettings;
 * without camera permission it calls updateState(0, true).
 */
package com.ellevel.ui.camera

import android.Manifest
import android.util.Size
import android.widget.TextView
import app.permissions.rx.CountdownListener
import com.yn.magnifier.leying.R

/**
 * 按 3:4 → 1:1 → 9:16 → 全屏 → 3:4 的顺序切换预览比例；无相机权限时更新状态。
 */
class ProportionAction(private val activity: CameraActivity) : () -> Unit {
    override fun invoke() {
        if (CountdownListener(activity).hasPermission(Manifest.permission.CAMERA)) {
            val currentHeight = activity.previewSize.height
            // Branches are tested in order against values truncated by toInt, so only an exact
            // match advances the cycle; any height that matches none of them falls to the 3:4
            // case.
            when (currentHeight) {
                (activity.fourThreeRatio * activity.previewWidth).toInt() -> {
                    activity.targetSize = Size(activity.previewWidth, activity.previewWidth)
                    activity.findViewById<TextView>(R.id.home_camera_image_proportion).text = "1:1"
                }
                // Example: with previewWidth 1080, a current height of 1080 means square, so the
                // next target is 1080 wide and sixteenNineRatio times 1080 tall, labelled 9:16.
                activity.previewWidth -> {
                    activity.targetSize = Size(activity.previewWidth,
                            (activity.sixteenNineRatio * activity.previewWidth).toInt())
                    activity.findViewById<TextView>(R.id.home_camera_image_proportion).text = "9:16"
                }
                (activity.sixteenNineRatio * activity.previewWidth).toInt() -> {
                    activity.targetSize = Size(activity.previewWidth, activity.previewHeight)
                    activity.findViewById<TextView>(R.id.home_camera_image_proportion).text = "full"
                }
                else -> {
                    activity.targetSize = Size(activity.previewWidth,
                            (activity.fourThreeRatio * activity.previewWidth).toInt())
                    activity.findViewById<TextView>(R.id.home_camera_image_proportion).text = "3:4"
                }
            }
            activity.applyTargetSize()
            activity.applySettings()
        } else {
            activity.updateState(0, true)
        }
    }
}
