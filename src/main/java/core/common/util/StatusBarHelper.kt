package core.common.util

import android.app.Activity
import android.view.View
import com.gyf.immersionbar.ImmersionBar

/**
 * Status bar helper (also reached as StatusBar, TitleBarHelper, StatusBarUtil(s), UiHelper). The
 * (Activity, View) calls pad a screen's top bar by the status bar height; the (Activity, Boolean)
 * calls make the status bar transparent with dark (true) or light icons.
 */
object StatusBarHelper {

    /**
     * This pads the top bar by the status bar height, so its content sits below the transparent
     * status bar.
     */
    fun setup(activity: Activity, topBar: View) = ImmersionBar.setTitleBar(activity, topBar)

    /**
     * Passing true gives dark icons, which suit a light background.
     */
    fun setup(activity: Activity, darkFont: Boolean) =
        ImmersionBar.with(activity).transparentStatusBar().statusBarDarkFont(darkFont).init()

    /**
     * The icon colour is left at ImmersionBar's default.
     */
    fun init(activity: Activity) = ImmersionBar.with(activity).transparentStatusBar().init()

    /**
     * These names are kept for callers, and every one is setup(activity, topBar).
     */
    fun init(activity: Activity, topBar: View) = setup(activity, topBar)
    fun adjustTop(activity: Activity, topBar: View) = setup(activity, topBar)
    fun initTitle(activity: Activity, topBar: View) = setup(activity, topBar)
    fun attach(activity: Activity, topBar: View) = setup(activity, topBar)
    fun applyTopPadding(activity: Activity, topBar: View) = setup(activity, topBar)
    fun setPaddingTop(activity: Activity, topBar: View) = setup(activity, topBar)
    fun bindBack(activity: Activity, topBar: View) = setup(activity, topBar)

    /**
     * Every name here is setup(activity, darkFont), whatever the name says: setLight(activity,
     * true) gives dark icons.
     */
    fun setStatusBarDark(activity: Activity, darkFont: Boolean) = setup(activity, darkFont)
    fun setLight(activity: Activity, darkFont: Boolean) = setup(activity, darkFont)
    fun applyStatusBar(activity: Activity, darkFont: Boolean) = setup(activity, darkFont)
    fun setLightStatus(activity: Activity, darkFont: Boolean) = setup(activity, darkFont)
    fun setStyle(activity: Activity, darkFont: Boolean) = setup(activity, darkFont)
    fun setTranslucent(activity: Activity, darkFont: Boolean) = setup(activity, darkFont)
    fun setStatusBar(activity: Activity, darkFont: Boolean) = setup(activity, darkFont)
}
