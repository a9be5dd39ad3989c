/*
 * A non-cancellable DialogFragment with a spinner over a status line: the caller shows it with
 * show(manager), may update the count with setProgress, and closes it with dismiss. The text is
 * kept in progressText, so a count set before the view exists still appears once onCreateView
 * builds the TextView.
 */
package com.widget.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A modal busy dialog: a spinner and a line of text ("处理中..." for type 0, "翻译中..." for type
 * 1), with "current/total" appended once setProgress (or updateProgress) is called.
 */
class ProgressDialogFragment @JvmOverloads constructor(context: Context? = null, private val type: Int = 0) :
    DialogFragment() {

    private var progressText: String = if (type == 1) "翻译中..." else "处理中..."
    private var textView: TextView? = null

    init {
        // Set in init, so back presses and outside taps never close it; only dismiss() does.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        textView = TextView(ctx).apply { text = progressText; setPadding(0, 24, 0, 0) }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(64, 48, 64, 48)
            addView(ProgressBar(ctx))
            addView(textView)
        }
    }

    fun show(manager: FragmentManager) {
        // The isAdded guard skips a second add while the fragment is already added.
        if (!isAdded) show(manager, "progress")
    }

    override fun dismiss() {
        // Allowing state loss lets a late callback close it after the activity saved its state.
        if (isAdded) super.dismissAllowingStateLoss()
    }

    fun setProgress(current: Int, total: Int) {
        // For example, setProgress(3, 10) on type 1 gives "翻译中 3/10"; the dots of the first text
        // are dropped.
        progressText = (if (type == 1) "翻译中 " else "处理中 ") + "$current/$total"
        textView?.text = progressText
    }

    fun updateProgress(current: Int, total: Int) = setProgress(current, total)
}
