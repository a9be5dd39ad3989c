package com.welbeno.camera2

import android.util.Base64
import app.data.remote.repository.MainRepository
import app.util.common.FileUtils
import com.obmeren.identify.IdentyViewModel
import java.util.HashMap

class ImageUploadCallback(private val activity: PhotoEditActivity) : MainRepository.UploadListener {
    override fun onSuccess(url: String?) {
        try {
            // Only the first image path is encoded and sent, regardless of how many the photo
            // holds; a missing photo or empty list throws and lands in the catch.
            val byteArray = FileUtils.readBytes(activity.photo!!.imagePaths!![0])
            val base64String =
                String(Base64.encode(byteArray, Base64.NO_WRAP))
            val param: MutableMap<String, String> = HashMap()
            param["image"] = base64String
            // A null or empty upload URL skips recognition entirely, and content types other than
            // 7, 8, 9, 10 and 3 match no branch.
            if (url != null && !url.isEmpty()) {
                // Pick the recognition request that matches the current content type
                when (activity.contentType) {
                    7 -> (activity.getViewModel() as IdentyViewModel).identifyBusinessLicense(
                        url,
                        param
                    )

                    8 -> (activity.getViewModel() as IdentyViewModel).identifyLocation(url, param)
                    9 -> (activity.getViewModel() as IdentyViewModel).identifyCar(url, param)
                    10 -> (activity.getViewModel() as IdentyViewModel).identifySeal(url, param)
                    3 -> (activity.getViewModel() as IdentyViewModel).redWine(url, param)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the progress dialog is dismissed here; otherwise it stays visible.
            if (activity.actionDialog != null) {
                activity.actionDialog!!.dismiss()
            }
        }
    }
}
