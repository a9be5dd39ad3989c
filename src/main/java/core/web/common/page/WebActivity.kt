package core.web.common.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.utils.location.ConfigStore

/**
 * In-app page: a title line over a WebView showing the URL stored under a ConfigStore key (the splash
 * fills the agreement keys), or a given URL (openUrl). Also reached as core.ui.common.web.WebActivity.
 */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A missing title leaves the line empty.
        page.addView(TextView(this).apply { text = intent.getStringExtra(EXTRA_TITLE); textSize = 18f; setPadding(32, 32, 32, 32) })
        // The WebView keeps its default settings.
        page.addView(WebView(this).apply { loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty()) })
        setContentView(page)
    }

    companion object {
        /**
         * onCreate reads these extras, and every opener sets both.
         */
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        fun openAgreement(context: Context, key: String, title: String, type: Int) {
            // The URL is read from ConfigStore when the page opens, so it follows the value stored
            // last.
            context.startActivity(Intent(context, WebActivity::class.java)
                .putExtra(EXTRA_URL, ConfigStore.getString(key)).putExtra(EXTRA_TITLE, title))
        }

        /** The SDK and personal-information lists, stored under their keys like the agreements. */
        fun openListAgreement(context: Context, key: String, title: String) = openAgreement(context, key, title, 0)

        /**
         * This is the same as openAgreement.
         */
        fun start(context: Context, key: String, title: String, type: Int) = openAgreement(context, key, title, type)

        /** A page by its own URL. */
        fun openUrl(context: Context, url: String, title: String) {
            context.startActivity(Intent(context, WebActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title))
        }
    }
}
