/*
 * Activity that gives BaseActivity2 the activity_empty layout and leaves both its view and data
 * setup hooks empty.
 */
package com.bridavel.kdksw

import android.os.Bundle
import com.bridavel.kdksw.nskdkw.BaseActivity2
import com.yn.magnifier.leying.R

class EmptyActivity :BaseActivity2(){
    override val layoutId: Int
        get() = R.layout.activity_empty

    override fun initView(savedInstanceState: Bundle?) {

    }

    override fun initData() {
    }
}
