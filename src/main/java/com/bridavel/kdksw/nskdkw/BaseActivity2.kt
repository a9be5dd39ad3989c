package com.bridavel.kdksw.nskdkw

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Activity base with a layoutId property: sets the layout, then initView, then initData. */
abstract class BaseActivity2 : AppCompatActivity() {

    abstract val layoutId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        initView(savedInstanceState)
        initData()
    }

    open fun initView(savedInstanceState: Bundle?) {}

    open fun initData() {}
}
