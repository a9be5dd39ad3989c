package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import android.util.Base64
import app.data.remote.repository.MainRepository
import app.util.common.FileUtils
import com.obmeren.identify.IdentyViewModel
import java.util.HashMap
import common.util.tools.ToastUtil

class ImageUploadCallback(private val activity: PhotoEditActivity) : MainRepository.UploadListener {
    override fun onSuccess(url: String?) {
        try {
            // Only the first image path is encoded and sent, regardless of how many the photo
            // holds; a missing photo or empty list throws and lands in the catch.
            val byteArray = FileUtils.readBytes(activity.photo!!.imagePaths!![0])
            val base64String =
                String(Base64.encode(byteArray, Base64.NO_WRAP))
            val param: HashMap<String, String> = HashMap()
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
            // On failure the progress dialog is dismissed here; on success the screen closes it
            // when the result arrives.
            if (activity.loadingDialog != null) {
                activity.loadingDialog!!.dismiss()
            }
        }
    }

    /** No access token (keys refused, no server): the progress dialog closes. */
    override fun onError(e: Exception) {
        activity.loadingDialog?.dismiss()
        ToastUtil.showToast("识别失败")
    }
}
