/*
 * Opens the system share chooser with plain text; the null title leaves the chooser's default
 * heading.
 */
package common.share.utils

import android.app.Activity
import android.content.Intent

object ShareUtils {
    fun shareText(activity: Activity, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(send, null))
    }
}
