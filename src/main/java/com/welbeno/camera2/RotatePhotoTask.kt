/*
 * Rotates the page shown in the view pager by -90 degrees and replaces that page's path with a new
 * PNG file. It decodes the page and applies any EXIF rotation first, so the turn starts from the
 * upright image. Only after a successful save does it update the path and refresh that thumbnail.
 */
package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import android.graphics.BitmapFactory
import androidx.viewpager2.widget.ViewPager2
import com.yn.magnifier.leying.R
import common.lib.base.file.FileUtil
import app.cookies.util.getExifRotation
import app.cookies.util.rotateBitmap as applyExifRotation
import app.cookies.util.rotateBitmap
import app.cookies.util.saveBitmap

class RotatePhotoTask(private val activity: PhotoEditActivity) : () -> Unit {
    override fun invoke() {
        rotateCurrentPhoto()
    }

    private fun rotateCurrentPhoto() {
        // Nothing happens without a photo or pages; the pager's current item is read again at each
        // use and must index into pages.
        if (activity.photo != null && activity.photo!!.pages!!.size > 0) {
            var bitmap = BitmapFactory.decodeFile(activity.photo!!.pages!![activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem], BitmapFactory.Options())
            val exifRotation: Int = getExifRotation(activity.photo!!.pages!![activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem])
            if (exifRotation != 0) {
                bitmap = applyExifRotation(bitmap, exifRotation)
            }
            // A failed decode or a failed rotation ends the task with nothing changed.
            val upright = bitmap ?: return
            val rotated = rotateBitmap(-90, upright) ?: return
            // The timestamp name gives a new file each time; the old file is left in place and
            // only the stored path changes.
            val file = FileUtil.createImageFile(activity, System.currentTimeMillis().toString() + ".png")
            // If saving fails, the rotated bitmap is not recycled and the page keeps its old path.
            if (saveBitmap(rotated, file)) {
                rotated.recycle()
                activity.photo!!.pages!![activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem] = file.absolutePath
                activity.thumbAdapter.notifyItemChanged(activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem)
            }
        }
    }
}
