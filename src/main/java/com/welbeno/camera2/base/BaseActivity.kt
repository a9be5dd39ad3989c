package com.welbeno.camera2.base

import androidx.lifecycle.ViewModel

/**
 * com.welbeno.scan.base.BaseActivity plus getViewModel() for callers that ask for the view model
 * as a function. Kept apart: a member getViewModel() would hide Koin's getViewModel<T>() in the
 * other view-model activities.
 */
abstract class BaseActivity<VM : ViewModel?> : com.welbeno.scan.base.BaseActivity<VM>() {
    /**
     * This is the same instance as viewModel. It is created on first call if onCreate has not made
     * it yet.
     */
    fun getViewModel(): VM = viewModel
}
