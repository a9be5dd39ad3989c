package com.app.ui.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity base with fun getLayoutId(). onCreate sets the layout, then runs the hooks in this
 * order: initView(savedInstanceState), initViews(), initData(), initData(savedInstanceState),
 * onSetupComplete(). Every hook is empty unless overridden.
 */
abstract class BaseActivity2 : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before any hook runs, so findViewById works inside all of them.
        setContentView(getLayoutId())
        initView(savedInstanceState)
        initViews()
        initData()
        // Both initData overloads run. Putting the same work in both would do it twice.
        initData(savedInstanceState)
        onSetupComplete()
    }

    open fun initView(savedInstanceState: Bundle?) {}

    open fun initViews() {}

    open fun initData() {}

    open fun initData(bundle: Bundle?) {}

    open fun onSetupComplete() {}
}
