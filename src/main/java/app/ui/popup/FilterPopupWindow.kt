/*
 * Shows a drop-down popup with six checkable options and reports which one the user taps. The
 * constructor inflates the layout, configures the window, and wires each option's click to a
 * handler. That handler dismisses the popup and passes the option's number, 1 to 6, to the
 * registered Callback. Tapping does not move the checkmarks itself, so the owner calls
 * selectOption to decide which option appears checked. show does nothing while the popup is
 * already visible.
 */
package app.ui.popup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckedTextView
import android.widget.PopupWindow

import androidx.core.content.ContextCompat

import com.yn.magnifier.leying.R

class FilterPopupWindow(ctx: Context) : PopupWindow(ctx) {

    private var contentView: View? = null
    private var listener: Callback? = null

    /**
     * Options are numbered 1 to 6 in onOptionSelected and selectOption, in the order of the layout
     * ids video1 to video6.
     */
    private var option1: CheckedTextView? = null
    private var option2: CheckedTextView? = null
    private var option3: CheckedTextView? = null
    private var option4: CheckedTextView? = null
    private var option5: CheckedTextView? = null
    private var option6: CheckedTextView? = null

    init {
        initView(ctx)
    }

    private fun initView(context: Context) {
        val inflater = LayoutInflater.from(context)
        // The layout is inflated with no parent, so its root layout params are not applied, and
        // the window size comes from the WRAP_CONTENT values below.
        contentView =   inflater.inflate(R.layout.popup_title_filter, null, false)
        setContentView(contentView)
        // 设置弹出窗体的动画效果
        animationStyle = android.R.style.Animation_Dialog
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT

        // 响应点击事件
        isTouchable = true
        // Being focusable together with outside-touchable means a touch outside the popup
        // dismisses it, and the popup receives key events such as back.
        setFocusable(true)

        isOutsideTouchable = true

        // A background drawable must be set for outside touches to dismiss the window on older
        // platform versions.
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.corner_bg))


        option1 = contentView?.findViewById(R.id.video1)
        option2 = contentView?.findViewById(R.id.video2)
        option3 = contentView?.findViewById(R.id.video3)
        option4 = contentView?.findViewById(R.id.video4)
        option5 = contentView?.findViewById(R.id.video5)
        option6 = contentView?.findViewById(R.id.video6)
        option1?.setOnClickListener { onOption1Click(it) }
        option2?.setOnClickListener { onOption2Click(it) }
        option3?.setOnClickListener { onOption3Click(it) }
        option4?.setOnClickListener { onOption4Click(it) }
        option5?.setOnClickListener { onOption5Click(it) }
        option6?.setOnClickListener { onOption6Click(it) }
    }

    private fun onOption1Click(view: View?) {
        // Dismissing first means the callback runs with the popup already closed; if no listener
        // is set, the choice is silently dropped.
        dismiss()
        listener?.onOptionSelected(1)
    }

    private fun onOption2Click(view: View?) {
        dismiss()
        listener?.onOptionSelected(2)
    }

    private fun onOption3Click(view: View?) {
        dismiss()
        listener?.onOptionSelected(3)
    }

    private fun onOption4Click(view: View?) {
        dismiss()
        listener?.onOptionSelected(4)
    }

    private fun onOption5Click(view: View?) {
        dismiss()
        listener?.onOptionSelected(5)
    }

    private fun onOption6Click(view: View?) {
        dismiss()
        listener?.onOptionSelected(6)
    }

    fun setListener(callback: Callback) {
        this.listener = callback
    }

    interface Callback {
        fun onOptionSelected(option: Int)
    }

    // 显示PopupWindow
    fun show(parent: View) {
        if (!isShowing) {
            // The anchor is shown below the parent by default; the y offset of minus the parent
            // height minus 10 lifts it to 10 px above the parent's top, so a 48 px parent gives
            // -58. The x offset moves it 10 px left.
            showAsDropDown(parent, -10, -parent.height-10)
        }
    }

    /**
     * Checks the given option and clears the other five; any number outside 1 to 6 matches no
     * branch and leaves every checkmark unchanged.
     */
    fun selectOption(option: Int) {
        when (option) {
            1 -> {
                option1?.isChecked = true
                option2?.isChecked = false
                option3?.isChecked = false
                option4?.isChecked = false
                option5?.isChecked = false
                option6?.isChecked = false
            }
            2 -> {
                option1?.isChecked = false
                option2?.isChecked = true
                option3?.isChecked = false
                option4?.isChecked = false
                option5?.isChecked = false
                option6?.isChecked = false
            }
            3 -> {
                option1?.isChecked = false
                option2?.isChecked = false
                option3?.isChecked = true
                option4?.isChecked = false
                option5?.isChecked = false
                option6?.isChecked = false
            }
            4 -> {
                option1?.isChecked = false
                option2?.isChecked = false
                option3?.isChecked = false
                option4?.isChecked = true
                option5?.isChecked = false
                option6?.isChecked = false
            }
            5 -> {
                option1?.isChecked = false
                option2?.isChecked = false
                option3?.isChecked = false
                option4?.isChecked = false
                option5?.isChecked = true
                option6?.isChecked = false
            }
            6 -> {
                option1?.isChecked = false
                option2?.isChecked = false
                option3?.isChecked = false
                option4?.isChecked = false
                option5?.isChecked = false
                option6?.isChecked = true
            }
        }
    }

}
