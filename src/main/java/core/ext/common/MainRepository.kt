package core.ext.common

import android.view.View
import app.util.common.ClickBinder

/** The account screen's helpers, each one delegating to its shared home. */
object MainRepository {
    /**
     * Each helper only forwards, so the rules live in the shared functions.
     */
    fun clickWithTrigger(view: View, block: () -> Unit) = ClickBinder.setOnClick(view, block)

    fun isLoggedIn(): Boolean = app.cookies.util.isLoggedIn()

    fun maskPhone(phone: String): String = app.cookies.util.maskPhone(phone)
}
