/*
 * Toggles the grid overlay. The selected state of iv_cameta_gril decides whether gridview is
 * hidden or shown, and the icon is swapped to match.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity
import android.view.View
import android.widget.ImageView

import com.viewkit.grid.GridLineView
import com.yn.magnifier.leying.R

/**
 * 网格切换
 */
class ToggleGridAction(private val activity: ComicCameraActivity) : () -> Unit {
    override fun invoke() {
        // A selected icon leads to hiding the grid and an unselected one to showing it.
        if (activity.findViewById<ImageView>(R.id.iv_cameta_gril).isSelected) {
            activity.findViewById<ImageView>(R.id.iv_cameta_gril).setImageResource(2131492883)
            activity.findViewById<GridLineView>(R.id.gridview).setVisibility(View.GONE)
        } else {
            activity.findViewById<ImageView>(R.id.iv_cameta_gril).setImageResource(2131492882)
            activity.findViewById<GridLineView>(R.id.gridview).setVisibility(View.VISIBLE)
        }
        // The flag is flipped only after both views change, so the next call takes the opposite
        // branch.
        activity.findViewById<ImageView>(R.id.iv_cameta_gril)
            .setSelected(!activity.findViewById<ImageView>(R.id.iv_cameta_gril).isSelected())
    }
}
