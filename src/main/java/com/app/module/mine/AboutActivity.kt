/*
 * Shows one centred TextView built in code, with no XML layout. It holds the app name and, on a
 * second line, 版本 V followed by AppVersion.getCurrentVersion().
 */
package com.app.module.mine

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.yn.magnifier.leying.R
import core.util.common.AppVersion

/** About us: the app's name and installed version. */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "${getString(R.string.app_name)}\n版本 V${AppVersion.getCurrentVersion()}"
            gravity = Gravity.CENTER
            // TextView's textSize setter takes sp, so the value is 18 sp.
            textSize = 18f
        })
    }
}
