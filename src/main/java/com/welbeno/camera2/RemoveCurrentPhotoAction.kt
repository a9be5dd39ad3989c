/*
 * Deletes the image at the pager's current position from the photo and, where they hold an entry
 * at that index, from the edited and market photos, then refreshes the thumbnails. With no images
 * left, the counter reads 0/0 and the activity finishes; otherwise the counter is rewritten and
 * Glide reloads the two previews.
 */
package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.yn.magnifier.leying.R
import android.widget.ImageView

class RemoveCurrentPhotoAction(private val activity: PhotoEditActivity) : () -> Unit {
    override fun invoke() {
        // When currentItem is at or beyond the photo's list size, nothing changes at all; the
        // check keeps removeAt in range.
        if (activity.photo != null && activity.photo!!.imagePaths!!.size > activity.findViewById<ViewPager2>(
                R.id.imgs_viewpager
            ).currentItem
        ) {
            activity.photo!!.imagePaths!!.removeAt(
                activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem
            )
            // Each list is trimmed on its own, so a shorter one without that index is left as it
            // is.
            if (activity.editedPhoto != null && activity.editedPhoto!!.imagePaths!!.size > activity.findViewById<ViewPager2>(
                    R.id.imgs_viewpager
                ).currentItem
            ) {
                activity.editedPhoto!!.imagePaths!!.removeAt(
                    activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem
                )
            }
            if (activity.marketPhoto != null && activity.marketPhoto!!.imagePaths!!.size > activity.findViewById<ViewPager2>(
                    R.id.imgs_viewpager
                ).currentItem
            ) {
                activity.marketPhoto!!.imagePaths!!.removeAt(
                    activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem
                )
            }
            activity.thumbAdapter.notifyDataSetChanged()
            if (activity.photo!!.imagePaths!!.size == 0) {
                activity.findViewById<TextView>(R.id.tv_photo_number).text = "0/0"
                activity.finish()
            } else {
                // Positions 0 and 1 both show as 1: with three images left, currentItem 2 gives
                // 2/3 and currentItem 0 gives 1/3.
                activity.findViewById<TextView>(R.id.tv_photo_number).text =
                    (if (activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem == 0) 1 else activity.findViewById<ViewPager2>(
                        R.id.imgs_viewpager
                    ).currentItem).toString() + "/" + activity.photo!!.imagePaths!!.size
                // The first image goes to the first preview, all later ones to the second
                for (i in activity.photo!!.imagePaths!!.indices) {
                    // Each later pass overwrites iv_two, so it ends up showing the last remaining
                    // image.
                    if (i == 0) {
                        Glide.with(activity)
                            .load(activity.photo!!.imagePaths!![i])
                            .into(activity.findViewById<ImageView>(R.id.iv_one))
                    } else {
                        Glide.with(activity)
                            .load(activity.photo!!.imagePaths!![i])
                            .into(activity.findViewById<ImageView>(R.id.iv_two))
                    }
                }
            }
        }
    }
}
