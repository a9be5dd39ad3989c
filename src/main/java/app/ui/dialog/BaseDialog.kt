package app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

/**
 * Dialog base: on first show it sets layoutId as content, sizes the window to getWidthRatio() of
 * the screen width with getDimAmount() behind it, then calls initView(). getOwnerContext() is the
 * context it was built with (the Activity).
 */
abstract class BaseDialog(context: Context) : Dialog(context) {

    /**
     * Kept apart from the context property, which Dialog may wrap in a themed context.
     */
    private val ownerContext: Context = context

    abstract val layoutId: Int

    abstract fun initView()

    open fun getWidthRatio(): Float = 0.8f

    open fun getDimAmount(): Float = 0.5f

    open fun getCustomView(): Any? = null

    open fun getFooterView(): Any? = null

    open fun getHeaderView(): Any? = null

    open fun getEmptyView(): Any? = null

    fun getOwnerContext(): Context = ownerContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(layoutId)
        window?.apply {
            // A transparent window background lets the layout's own background and shape show
            // without the default frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is a share of the screen, e.g. 1080 px × 0.8 = 864 px. Height follows the
            // content.
            setLayout((context.resources.displayMetrics.widthPixels * getWidthRatio()).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT)
            setDimAmount(getDimAmount())
        }
        initView()
    }
}
