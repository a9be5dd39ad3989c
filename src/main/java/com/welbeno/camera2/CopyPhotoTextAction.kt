/*
 * Copies the photo's label to the system clipboard as plain text and shows a short "copied" toast;
 * when the photo or its label is null, nothing happens.
 */
package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

class CopyPhotoTextAction(private val activity: PhotoEditActivity) : () -> Unit {
    override fun invoke() {
        if (activity.photo != null && activity.photo!!.label != null) {
            val clipboard =
                activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "Label" is only the clip's description; the copied text is the label itself.
            val clip = ClipData.newPlainText(
                "Label",
                activity.photo!!.label
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(activity.application, "复制成功", Toast.LENGTH_SHORT).show()
        }
    }
}
