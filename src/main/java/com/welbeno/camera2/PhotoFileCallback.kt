package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import app.data.remote.repository.MainRepository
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
     * Compression errors are ignored, so any progress dialog already shown stays open.
     */
    override fun onError(e: Throwable) {
    }
}
