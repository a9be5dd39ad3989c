package app.utils.location

import android.util.Log

/** Usage events (page, action); there is no analytics service behind it, so each event is logged. */
object Tracker {
    fun track(page: String, event: String) {
        // Written to logcat at info level only; nothing is sent anywhere.
        Log.i("Tracker", "$page: $event")
    }
}
