/*
 * Builds a consent dialog that back press cannot close, turns each bracketed title in its text
 * into a link to that agreement page, and reports the user's choice through a Callback. The dialog
 * is also stored on AppContext's instance as privacyDialog before it is shown.
 */
package app.repository.common.main.data.source

import android.app.Activity
import android.app.Dialog
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.ekldld.ckdkks.AppContext
import core.web.common.page.WebActivity
import com.yn.magnifier.leying.R

/** The first-start privacy consent dialog, with links to the user agreement and privacy policy pages. */
object MainRepository {
    /**
     * Agreeing does not dismiss the dialog here; only the disagree button dismisses it, before
     * calling onDisagree.
     */
    abstract class Callback {
        abstract fun onAgree()
        abstract fun onDisagree()
    }

    fun showPrivacyDialog(activity: Activity, callback: Callback) {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.dialog_privacy)
        dialog.setCancelable(false)
        val text = activity.getString(R.string.privacy_content)
        val content = SpannableString(text)
        // Each pair is the title as written in the text and the key that WebActivity.openAgreement
        // receives.
        for ((title, key) in listOf("用户协议" to "user_agreement", "隐私政策" to "privacy_agreement")) {
            // The string must contain each title inside 《》. The span runs from the opening bracket
            // across the title and both brackets, so a four-character title gives a six-character
            // link. A missing title gives -1, and setSpan then throws.
            val start = text.indexOf("《$title》")
            content.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = WebActivity.openAgreement(activity, key, title, 0)
            }, start, start + title.length + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        dialog.findViewById<TextView>(R.id.tv_privacy_content).apply {
            setText(content)
            // Without LinkMovementMethod the ClickableSpans would receive no taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        dialog.findViewById<View>(R.id.tv_agree).setOnClickListener { callback.onAgree() }
        dialog.findViewById<View>(R.id.tv_disagree).setOnClickListener {
            dialog.dismiss()
            callback.onDisagree()
        }
        // The dialog is stored before show(), so it is already set when the dialog appears.
        AppContext.getInstance().privacyDialog = dialog
        dialog.show()
    }
}
