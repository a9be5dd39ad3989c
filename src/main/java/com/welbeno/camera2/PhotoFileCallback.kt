package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import app.data.remote.repository.MainRepository
import common.util.tools.ToastUtil
import top.zibin.luban.OnCompressListener
import java.io.File

class PhotoFileCallback(private val activity: PhotoEditActivity) : OnCompressListener {
    override fun onStart() {
    }

    override fun onSuccess(file: File) {
        // The compressed file is not passed on; the upload gets null, and recognition later
        // rereads the original first path.
        MainRepository.uploadImage(activity, null, ImageUploadCallback(activity))
    }

    /**
     * A failed compression closes the progress dialog and says so, as a failed recognition does.
     */
    override fun onError(e: Throwable) {
        activity.loadingDialog?.dismiss()
        ToastUtil.showToast("识别失败")
    }
}
