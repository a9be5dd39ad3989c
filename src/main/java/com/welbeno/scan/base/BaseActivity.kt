package com.welbeno.scan.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel

/**
 * Activity base holding a view model made by createViewModel(). onCreate sets the layout
 * (getLayoutId(), by default getLayoutResId()), makes the view model, then runs the view hooks
 * (initView, onCreateView, onInitViews), the data hooks (initData, onInitData), initListener and
 * the observers (observeData, observeViewModel). Every hook is empty unless overridden.
 */
abstract class BaseActivity<VM : ViewModel?> : AppCompatActivity() {

    // The getter's JVM name leaves getViewModel() free for com.welbeno.camera2.base.BaseActivity.
    @get:JvmName("viewModelValue")
    val viewModel: VM by lazy { createViewModel() }

    /**
     * This is called once, on the first access of viewModel.
     */
    abstract fun createViewModel(): VM

    /**
     * Override either method. When both are overridden, this one decides.
     */
    open fun getLayoutId(): Int = getLayoutResId()

    open fun getLayoutResId(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before any hook runs, so every hook can look up views.
        setContentView(getLayoutId())
        // Reading the property creates the view model here. Every hook after it then gets this
        // same instance.
        viewModel
        initView(savedInstanceState)
        onCreateView(savedInstanceState)
        onInitViews()
        initData()
        onInitData()
        initListener()
        observeData()
        observeViewModel()
    }

    open fun initView(savedInstanceState: Bundle?) {}

    open fun onCreateView(savedInstanceState: Bundle?) {}

    open fun onInitViews() {}

    open fun initData() {}

    open fun onInitData() {}

    open fun initListener() {}

    open fun observeData() {}

    open fun observeViewModel() {}
}
