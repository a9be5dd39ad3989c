/*
 * Main screen with a two-tab bottom bar that swaps a HomeFragment and a NotebookFragment inside
 * frame_content, plus a camera button that starts CameraActivity. Each fragment is created on
 * first need and then kept; a tab switch hides both and shows or adds the chosen one in a single
 * transaction. The isSelected flag on ll_one and ll_two records the current tab: resetTabStyles
 * clears both, and a click on an already selected tab does nothing. After a recreate, initView
 * takes over the fragments the fragment manager restored, and showDefaultTab always returns to the
 * home tab. Back needs two presses within two seconds to finish.
 */
package com.bridavel.kdksw

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import com.gyf.immersionbar.ImmersionBar
import com.bridavel.kdksw.camdkl.CameraActivity
import com.welbeno.camera.HomeFragment
import com.bridavel.kdksw.nskdkw.BaseActivity2
import com.bridavel.notebook.ui.NotebookFragment
import com.yn.magnifier.leying.R
import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity2() {

    /**
     * Starts at 0, so the first back press always exceeds the 2000 ms window and only shows the
     * toast.
     */
    private var lastBackPressedTime = 0L
    private var tabOneFragment: HomeFragment? = null
    /**
     * Stays null until the notebook tab is first opened or the fragment manager restores one.
     */
    private var tabTwoFragment: NotebookFragment? = null

    private var lastPosition = 0


    override val layoutId: Int
        get() = R.layout.activity_main

    override fun initView(savedInstanceState: Bundle?) {
        val startTime = System.currentTimeMillis()


        // After a recreate the fragment manager has already restored the tabs; they are taken over.
        tabTwoFragment = supportFragmentManager.fragments.filterIsInstance<NotebookFragment>().firstOrNull()
        // A fresh instance has no home fragment yet, so it is taken from the restored fragments if
        // present, otherwise created.
        if (tabOneFragment == null) {
            tabOneFragment = supportFragmentManager.fragments.filterIsInstance<HomeFragment>().firstOrNull() ?: HomeFragment()
        }

        // Must follow the lookups above, since showDefaultTab dereferences tabOneFragment with !!.
        showDefaultTab()


        findViewById<LinearLayout>(R.id.ll_one).setOnClickListener {
            onTabOneClick(it)
        }
        findViewById<ImageView>(R.id.tab_carme).setOnClickListener {
            onCameraClick(it)
        }
        findViewById<LinearLayout>(R.id.ll_two).setOnClickListener {
            onTabTwoClick(it)
        }
    }

    fun onCameraClick(view: View) {
        startActivity<CameraActivity>()
    }
    private fun showDefaultTab() {

        ImmersionBar.with(this)
            .statusBarDarkFont(false)  // 状态栏使用浅色字体
            .init()


        // The home fragment is added once; a restored one is shown again and the notebook hidden.
        val transaction = supportFragmentManager.beginTransaction()
        tabTwoFragment?.let { transaction.hide(it) }
        // Adding a fragment that is already added makes the fragment manager throw, hence the
        // isAdded check for restored instances.
        if (tabOneFragment!!.isAdded) transaction.show(tabOneFragment!!)
        else transaction.add(R.id.frame_content, tabOneFragment!!)
        transaction.commit()

        // 设置Tab样式
        findViewById<TextView>(R.id.tv_one).setTextColor(
            resources.getColor(
                com.baidu.ocr.ui.R.color.colorAccent
            )
        )
        findViewById<ImageView>(R.id.iv_one).setImageResource(R.drawable.icon_home_item)
        // This flag makes a later tap on tab one return early in onTabOneClick.
        findViewById<LinearLayout>(R.id.ll_one).isSelected = true
    }
    override fun initData() {}

    // 第一个Tab点击事件
    fun onTabOneClick(view: View) {

        // A repeat tap on the current tab returns before a transaction is begun, so nothing is
        // committed and the styles stay as they are.
        if (findViewById<LinearLayout>(R.id.ll_one).isSelected)
            return
        val transaction = supportFragmentManager.beginTransaction()
        // Both tabs are reset and both fragments hidden first; the chosen one is shown again below
        // within the same transaction.
        resetTabStyles()
        hideFragments(transaction)

        ImmersionBar.with(this)
            .statusBarDarkFont(false)  // 状态栏使用浅色字体
            .init()

        if (tabOneFragment == null) {
            tabOneFragment = HomeFragment()
            transaction.add(R.id.frame_content, tabOneFragment!!)
        } else {
            transaction.show(tabOneFragment!!)
        }

        findViewById<TextView>(R.id.tv_one).setTextColor(
            resources.getColor(
                com.baidu.ocr.ui.R.color.colorAccent
            )
        )
        findViewById<ImageView>(R.id.iv_one).setImageResource(R.drawable.icon_home_item)
        findViewById<LinearLayout>(R.id.ll_one).isSelected = true
        // The commit comes last, so hiding the old tab and showing the new one take effect
        // together.
        transaction.commit()
    }

    // 第二个Tab点击事件
    fun onTabTwoClick(view: View) {
        if (findViewById<LinearLayout>(R.id.ll_two).isSelected)
            return
        val transaction = supportFragmentManager.beginTransaction()
        resetTabStyles()
        hideFragments(transaction)

        ImmersionBar.with(this)
            .statusBarDarkFont(false)  // 状态栏使用浅色字体
            .init()

        // Created on the first visit only; later visits just show the same instance, so its state
        // is kept.
        if (tabTwoFragment == null) {
            tabTwoFragment = NotebookFragment()
            transaction.add(R.id.frame_content, tabTwoFragment!!)
        } else {
            transaction.show(tabTwoFragment!!)
        }

        findViewById<TextView>(R.id.tv_two).setTextColor(
            resources.getColor(
                com.baidu.ocr.ui.R.color.colorAccent
            )
        )
        findViewById<ImageView>(R.id.iv_two).setImageResource(R.drawable.icon_note_item)
        findViewById<LinearLayout>(R.id.ll_two).isSelected = true
        transaction.commit()
    }

    override fun onBackPressed() {

        val currentTime = System.currentTimeMillis()
        // Example: presses at 10000 and 11500 differ by 1500, so the activity finishes; a second
        // press at 12500 (2500 later) shows the toast again and restarts the window.
        if (currentTime - lastBackPressedTime > 2000) {
            // 如果第一次按返回键或者距离上次按返回键已经超过2秒
            Toast.makeText(this, "请再按一次退出程序", Toast.LENGTH_SHORT).show()
            lastBackPressedTime = currentTime
        } else {

            finish()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Read under the same last_position key that onSaveInstanceState writes.
        lastPosition = savedInstanceState.getInt("last_position")


    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("last_position", lastPosition)

    }

    // 隐藏所有Fragment
    private fun hideFragments(transaction: FragmentTransaction) {
        // Fragments that were never created are null and are skipped.
        tabOneFragment?.let { transaction.hide(it) }

        tabTwoFragment?.let { transaction.hide(it) }
    }

    // 重置所有Tab样式
    private fun resetTabStyles() {
        // Clearing both flags lets the calling handler mark only its own tab as selected.
        findViewById<LinearLayout>(R.id.ll_one).isSelected = false
        findViewById<LinearLayout>(R.id.ll_two).isSelected = false
        findViewById<TextView>(R.id.tv_one).setTextColor(resources.getColor(R.color.text_color))
        findViewById<TextView>(R.id.tv_two).setTextColor(resources.getColor(R.color.text_color))
        findViewById<ImageView>(R.id.iv_one).setImageResource(R.drawable.bottom_table_item_default)
        findViewById<ImageView>(R.id.iv_two).setImageResource(R.drawable.bottom_table_item_default_two)
    }
}
