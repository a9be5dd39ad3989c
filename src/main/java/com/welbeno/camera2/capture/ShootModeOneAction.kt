/*
 * Callable that sets the activity's shoot mode to 1 through ComicCameraActivity.setShootMode each
 * time it is invoked.
 */
package com.welbeno.camera2.capture

import com.welbeno.camera2.ComicCameraActivity

/**
 * 命令模式处理类，用于设置拍摄模式为1
 */
class ShootModeOneAction(
    private val activity: ComicCameraActivity
) : () -> Unit {
    override fun invoke() {
        ComicCameraActivity.setShootMode(activity, 1)
    }
}
