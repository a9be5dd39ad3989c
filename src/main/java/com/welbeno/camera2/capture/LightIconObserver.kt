/*
 * Property delegate that updates the flash icon on iv_cameta_light after every assignment of the
 * observed flash-mode value, including one that assigns an unchanged value.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity
import android.widget.ImageView
import androidx.camera.core.ImageCapture

import com.yn.magnifier.leying.R

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * 闪光灯图标观察者
 */
class LightIconObserver(
    initial: Int,
    private val activity: ComicCameraActivity
) : ObservableProperty<Int>(initial) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // FLASH_MODE_ON picks one icon. Every other value, such as OFF or AUTO, picks the other.
        val iconRes = if (newValue == ImageCapture.FLASH_MODE_ON) {
            2131492884
        } else {
            2131492885
        }
        activity.findViewById<ImageView>(R.id.iv_cameta_light).setImageResource(iconRes)
    }
}
