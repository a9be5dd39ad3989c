/*
 * For content types 7, 8, 9, 10 and 3, shows the activity's progress dialog (creating it on first
 * use), then has Luban compress the first image path and passes the result to PhotoFileCallback,
 * which starts the upload; any other type returns at once.
 */
package com.welbeno.camera2

import com.welbeno.camera2.activity.PhotoEditActivity
import com.widget.dialog.ProgressDialogFragment
import top.zibin.luban.Luban

class CompressAndUploadAction(private val activity: PhotoEditActivity) : () -> Unit {
    override fun invoke() {
        when (activity.contentType) {
            7, 8, 9, 10, 3 -> if (activity.loadingDialog == null) {
                activity.loadingDialog = ProgressDialogFragment(
                    activity
                )
            }

            else -> return
        }
        activity.loadingDialog!!.show(activity.supportFragmentManager)
        // Luban leaves files under the 100 KB ignoreBy threshold uncompressed; imagePaths must
        // hold at least one entry.
        Luban.with(activity).load(activity.photo!!.imagePaths!![0]).ignoreBy(
            100
        ).setCompressListener(
            PhotoFileCallback(activity)
        ).launch()
    }
}
