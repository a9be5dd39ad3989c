/*
 * Compresses every page of a photo with Luban, writes the watermark text onto each compressed
 * image and tracks completion in a shared counter. Each page's compression runs on its own, and
 * its success or error callback raises the counter. Whichever callback brings the counter to the
 * page count dismisses the activity's loading dialog and passes the marked photo's pages to the
 * thumbnail adapter's コゐゐゐ. For a few card types the success path also shows the page in one of
 * two image views and rebuilds the activity's edited photo. Calling the object as a function
 * starts the whole run.
 */
package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.photo.bean.Photo
import com.yn.magnifier.leying.R
import java.io.File
import kotlin.jvm.internal.Ref
import app.cookies.util.getExifRotation
import app.cookies.util.rotateBitmap as applyExifRotation
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * finishedPages counts finished pages and must start at zero for the checks against the page count
 * to fire after the last page.
 */
class PhotoDownloadLoop constructor(private val photo: Photo, private val activity: PhotoEditActivity, private val content: String, private val finishedPages: Ref.IntRef): () -> Unit {
    /**
     * Creates its own counter starting at zero; the task reference is not kept.
     */
    constructor(photo: Photo, activity: PhotoEditActivity, content: String, task: Ref.ObjectRef<Function0<Unit>?>) : this(photo, activity, content, Ref.IntRef())

    override fun invoke() {
        compressPhotos()
    }

    private fun compressPhotos() {
        // One Luban job is launched per page at once, so callbacks may arrive in any order;
        // position ties each callback to its page, and ignoreBy(100) leaves files under 100 KB
        // uncompressed.
        photo.pages!!.forEachIndexed { position: Int, _: String? ->
            Luban.with(activity).load(photo.pages!![position])
                    .ignoreBy(100).setCompressListener(
                            object : OnCompressListener {
                                // A failed page keeps its unmarked image but still counts, so
                                // the dialog closes once every page has finished.
                                override fun onError(e: Throwable) {
                                    finishedPages.element++
                                    if (finishedPages.element == photo.pages!!.size) {
                                        activity.loadingDialog?.dismiss()
                                        activity.thumbAdapter.コゐゐゐ(activity.marketPhoto!!.pages)
                                    }
                                }

                                override fun onStart() {

                                }

                                override fun onSuccess(file: File) {
                                    //将File转换成Bitmap
                                    val options = BitmapFactory.Options()
                                    //获取图片的旋转角度
                                    val exifRotation = getExifRotation(file.absolutePath)
                                    var bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
                                    // With an EXIF angle of 90, for example, the decoded pixels
                                    // are turned first so the watermark is drawn on the upright
                                    // image.
                                    if (exifRotation != 0) {
                                        bitmap = applyExifRotation(bitmap, exifRotation)
                                    }
                                    // A null decode skips this whole block, including the counter
                                    // increment further down.
                                    bitmap?.let {
                                        // Marks the image with content for this page index; the
                                        // steps below read the activity's marketPhoto pages at
                                        // that same index.
                                        activity.saveWatermarkedBitmap(it,content,position)
                                        // The preview views and editedPhoto are updated only when
                                        // contentType is 1 and cardType contains one of the three
                                        // listed labels.
                                        if (activity.contentType == 1 && (activity.cardType.orEmpty().contains("身份证") || activity.cardType.orEmpty().contains("户口本(双拼)") || activity.cardType.orEmpty().contains("卡证(双拼)"))) {
                                            // Page 0 goes to iv_one and every other index to
                                            // iv_two, so a third page would replace the second
                                            // view's image.
                                            if(position  == 0){
                                                Glide.with(activity).load(activity.marketPhoto!!.pages!![position]).into(activity.findViewById<ImageView>(R.id.iv_one))
                                            }else {
                                                Glide.with(activity).load(activity.marketPhoto!!.pages!![position]).into(activity.findViewById<ImageView>(R.id.iv_two))
                                            }
                                            // Copies marketPhoto's paths into a new list so
                                            // editedPhoto holds its own list; description becomes
                                            // an empty string when cardType is null.
                                            var list: MutableList<String> = ArrayList()
                                            list.addAll(activity.marketPhoto!!.pages!!)
                                            var type: String = activity.marketPhoto!!.type
                                            var title: String = activity.marketPhoto!!.title
                                            var description: String = if (activity.cardType == null) "" else activity.cardType!!
                                            var time: Long = activity.marketPhoto!!.time
                                            activity.editedPhoto = Photo(list, type, title, description, 0, time)
                                            // Only the last page to finish refreshes the
                                            // thumbnails (the count is raised below).
                                            if (finishedPages.element == photo.pages!!.size-1){
                                                activity.runOnUiThread{
                                                    activity.thumbAdapter.コゐゐゐ(activity.editedPhoto!!.pages)
                                                }
                                            }
                                        }
                                        // The increment runs on the callback thread, while the
                                        // block posted below reads the counter's value at the time
                                        // it runs.
                                        finishedPages.element++
                                        activity.runOnUiThread {
                                            // currentPosition tracks the finished count, e.g. 2
                                            // after two of three pages complete.
                                            activity.currentPosition = finishedPages.element
                                            // The dialog closes when all pages have completed.
                                            if(finishedPages.element == photo.pages!!.size){
                                                activity.loadingDialog?.dismiss()
                                                // This closing path, like the one in onError, hands
                                                // marketPhoto's pages to the adapter, not
                                                // editedPhoto's.
                                                activity.thumbAdapter.コゐゐゐ(activity.marketPhoto!!.pages)
                                            }
                                        }
                                    }
                                }
                            }
                    ).launch()
        }
    }
}
