package app.util.common

import android.os.SystemClock
import android.view.View

/**
 * Debounced click binding: a click within [INTERVAL] ms of the last one that ran is dropped.
 * Reached under several names (ClickHelper, ClickUtils, ViewClickBinder, ClickUtil), so the
 * callback types below answer each caller's method name.
 */
object ClickBinder {
    const val INTERVAL = 500L

    interface Callback {
        fun onClick() {}
        fun onComplete() {}
        fun onCallback() {}
    }

    interface ClickListener : Callback
    interface OnClickListener : Callback
    interface OnClickCallback : Callback
    interface OnSingleClick : Callback

    fun setOnClick(view: View, block: () -> Unit) {
        // last belongs to this one binding, so each view debounces separately from the others.
        var last: Long? = null
        view.setOnClickListener {
            // elapsedRealtime doesn't jump when the wall clock is changed. E.g. clicks at 1000 and
            // 1300 ms: the second is dropped. A click at 1500 ms runs.
            val now = SystemClock.elapsedRealtime()
            if (last == null || now - last!! >= INTERVAL) {
                last = now
                block()
            }
        }
    }

    fun setOnClick(view: View, callback: Callback) = setOnClick(view) {
        // All three hooks run, in this order, on every accepted click. Each caller overrides only
        // the one it uses.
        callback.onClick()
        callback.onComplete()
        callback.onCallback()
    }

    fun bind(view: View, callback: Callback) = setOnClick(view, callback)

    fun setOnSingleClick(view: View, callback: Callback) = setOnClick(view, callback)
}
