/*
 * Takes getCameraMode() shots in order, each one second apart, with the preview made visible
 * before each.
 */
package com.bridavel.kdksw.camdkl

import android.view.View
import androidx.camera.view.PreviewView
import com.yn.magnifier.leying.R
import kotlinx.coroutines.delay

suspend fun LSOJDSTA.countdownFinishAction() {
    // A mode of zero or below takes no shots.
    for (index in 0 until getCameraMode()) {
        delay(1000L)
        findViewById<PreviewView>(R.id.home_camera_previewView).visibility = View.VISIBLE
        takeShot(index)
    }
}
