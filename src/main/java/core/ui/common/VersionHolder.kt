/*
 * An update prompt on the shared confirm layout, set up entirely in initView from the constructor
 * values. A forced update hides cancel, ignores back presses and outside taps, and stays open
 * after update opens the URL.
 */
package core.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.ui.dialog.BaseDialog
import com.yn.magnifier.leying.R

/**
 * Update dialog: the new version and its notes; "update" opens the download URL. A forced update
 * has no cancel button and stays open.
 */
class VersionHolder(
    context: Context,
    private val newVersion: String,
    private val description: String,
    private val downloadUrl: String,
    private val isForceUpdate: Boolean
) : BaseDialog(context) {

    override val layoutId: Int = R.layout.dialog_confirm

    override fun initView() {
        setCancelable(!isForceUpdate)
        findViewById<TextView>(R.id.tv_title).text = "发现新版本 V$newVersion"
        findViewById<TextView>(R.id.tv_content).text = description
        findViewById<TextView>(R.id.tv_confirm).text = "立即更新"
        findViewById<TextView>(R.id.tv_cancle).apply {
            text = "以后再说"
            visibility = if (isForceUpdate) View.GONE else View.VISIBLE
            setOnClickListener { dismiss() }
        }
        findViewById<View>(R.id.tv_confirm).setOnClickListener {
            // Opens the URL with ACTION_VIEW through the owner context; if no app handles it,
            // startActivity throws ActivityNotFoundException.
            getOwnerContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
            // A forced dialog stays open, so returning from the browser shows it again.
            if (!isForceUpdate) dismiss()
        }
    }
}
