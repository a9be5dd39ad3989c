/*
 * Applies or clears a watermark, depending on whether the entered text is empty. Empty text drops
 * marketPhoto and refreshes the thumbnails from the unmarked paths, and for some card types it
 * also fills the two preview images. Non-empty text copies the photo into marketPhoto, shows a
 * loading dialog and hands the work to a background thread.
 */
package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.widget.dialog.ProgressDialogFragment
import com.photo.bean.Photo
import com.yn.magnifier.leying.R
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import com.welbeno.camera2.PhotoDownloadLoop as WatermarkSaveAction

class WatermarkApplyTask constructor(private val content : String, private val activity : PhotoEditActivity) : () -> Unit {
    override public fun invoke() {
        if (content.isNullOrEmpty()) {
            activity.marketPhoto = null
            // Only content type 1 whose cardType contains one of the three listed labels takes the
            // two-image preview path.
            if (activity.contentType == 1 && (activity.cardType.orEmpty().contains("身份证") || activity.cardType.orEmpty().contains("户口本(双拼)") || activity.cardType.orEmpty().contains("卡证(双拼)"))) {
                val copiedPaths = ArrayList<String>()
                copiedPaths.addAll(activity.photo!!.paths!!)
                // Copying the paths gives editedPhoto its own list, so later edits to it leave
                // photo's list unchanged.
                activity.editedPhoto = Photo(copiedPaths, activity.photo!!.type, activity.photo!!.name, if (activity.cardType != null) activity.cardType!! else "", 0, activity.photo!!.time)
                val size = activity.editedPhoto!!.paths!!.size
                for (i in 0 until size) {
                    // The first image goes to the front view, all others to the back view
                    if (i == 0) {
                        Glide.with(activity).load(activity.editedPhoto!!.paths!![i]).into(activity.findViewById<ImageView>(R.id.iv_one))
                    } else {
                        // With three paths, indexes 1 and 2 both load into iv_two, and the request
                        // for index 2 replaces the one for index 1.
                        Glide.with(activity).load(activity.editedPhoto!!.paths!![i]).into(activity.findViewById<ImageView>(R.id.iv_two))
                    }
                }

                activity.thumbAdapter.コゐゐゐ(activity.editedPhoto!!.paths)
            } else {
                activity.thumbAdapter.コゐゐゐ(activity.photo!!.paths)
            }

        } else {
            val copiedPaths = ArrayList<String>()
            copiedPaths.addAll(activity.photo!!.paths!!)
            activity.marketPhoto = Photo(copiedPaths, activity.photo!!.type, activity.photo!!.name, if (activity.cardType != null) activity.cardType!! else "", 0, activity.photo!!.time)
            activity.marketPhoto?.run {
                val ref = Ref.ObjectRef<Function0<Unit>?>()
                // The dialog is created once and reused on later calls.
                if (activity.loadingDialog == null)
                    activity.loadingDialog = ProgressDialogFragment(activity)
                activity.loadingDialog!!.show(activity.supportFragmentManager)
                activity.pendingTask = ref.element
                thread(block = WatermarkSaveAction(this, activity, content, ref))
            }
        }
    }
}
