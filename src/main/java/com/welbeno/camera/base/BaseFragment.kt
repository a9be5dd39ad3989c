package com.welbeno.camera.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Fragment base; a DialogFragment, so it can also be shown on its own with show(manager). Added
 * to a container it behaves as a plain fragment. The view is inflated from getLayoutId() (by
 * default getLayoutResId()); onViewCreated then runs setupViews(), setupContainer() and onReload().
 */
abstract class BaseFragment : DialogFragment() {

    open fun getLayoutId(): Int = getLayoutResId()

    open fun getLayoutResId(): Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupContainer()
        onReload()
    }

    open fun setupViews() {}

    open fun setupContainer() {}

    open fun onReload() {}

    fun show(manager: FragmentManager) {
        show(manager, javaClass.simpleName)
    }
}
