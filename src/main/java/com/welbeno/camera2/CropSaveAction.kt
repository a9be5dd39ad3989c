/*
 * Crops the photo being edited and puts the saved crop into the current page. The crop rectangle
 * comes from the overlay view and the bitmap from the crop view, and the PNG is written before any
 * path list changes.
 */
package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.viewpager2.widget.ViewPager2
import common.lib.base.file.createImageFile
import app.cookies.util.saveBitmap
import com.baidu.ocr.ui.crop.CropView
import com.baidu.ocr.ui.crop.FrameOverlayView
import com.yn.magnifier.leying.R
import java.io.File

class CropSaveAction constructor(private val activity : PhotoEditActivity) : () -> Unit {
    override public fun invoke() {
        val cropRect : Rect = activity.findViewById<FrameOverlayView>(R.id.overlay_view).frameRect
        val cropped : Bitmap = activity.findViewById<CropView>(R.id.crop_view).crop(cropRect)
        // The file name is the current time in milliseconds, so each crop normally gets its own
        // file.
        val localPath : File = createImageFile(activity, "${System.currentTimeMillis()}.png")
        if (saveBitmap(cropped, localPath)) {
            cropped.recycle()
            if (activity.marketPhoto != null)
                // Both photo lists are written at the same pager index, so on page 2 the paths[2]
                // entry in each list points to the new file.
                activity.marketPhoto!!.paths!!.set(activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem, localPath.absolutePath)
            activity.photo!!.paths!!.set(activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem, localPath.absolutePath)
            activity.thumbAdapter.notifyItemChanged(activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem)
        }
        // This runs whether or not the save succeeded, so the crop UI always closes.
        activity.setCropVisible(false)
    }
}
