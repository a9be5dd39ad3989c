package com.welbeno.camera2

import android.content.Intent
import app.ui.dialog.ConfirmDialog
import com.welbeno.camera2.activity.PhotoEditActivity

/**
 * Retake (重拍 after its confirm, and 再拍): reopens the scan camera for one page (request 600);
 * the photo it returns (result 601) replaces the page on screen.
 */
class RetakeDialogConfirmAction(private val activity: PhotoEditActivity) : ConfirmDialog.ConfirmListener, () -> Unit {
    override fun onConfirm() = invoke()

    override fun invoke() {
        val intent = Intent(activity, ComicCameraActivity::class.java)
            .putExtra("isagin", 1)
            .putExtra("isSelectorqNumber", 1)
            .putExtra("contentType", activity.contentType)
            .putExtra("cardType", activity.cardType)
        activity.startActivityForResult(intent, 600)
    }
}
