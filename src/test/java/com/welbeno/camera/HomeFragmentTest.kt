/*
 * Robolectric tests for the home screen entries of MainActivity. open clicks a view by id, idles
 * the main looper so posted work runs, and returns the next started intent or null. Two camera
 * activities share the class name ComicCameraActivity in different packages, so the imports alias
 * them.
 */
package com.welbeno.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.app.module.mine.AccountActivity
import com.bridavel.kdksw.MainActivity
import com.welbeno.app.camera.ComicCameraActivity as MagnifierActivity
import com.welbeno.camera2.ComicCameraActivity as ScanCameraActivity
import com.yn.magnifier.leying.R
import core.web.common.page.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun open(id: Int): Intent? {
        main.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun entriesOpenTheirScreens() {
        // Camera is granted first, so the magnifier entry starts its activity directly instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(AccountActivity::class.java.name, open(R.id.iv_mine)!!.component!!.className)
        assertEquals(com.bridavel.kdksw.camdkl.CameraActivity::class.java.name, open(R.id.iv_jz)!!.component!!.className)
        assertEquals(MagnifierActivity::class.java.name, open(R.id.iv_fdj)!!.component!!.className)
        open(R.id.iv_ptsz)!!.let {
            assertEquals(ScanCameraActivity::class.java.name, it.component!!.className)
            // The scan entry must pass contentType 2. The default of 0 makes a missing extra fail.
            assertEquals(2, it.getIntExtra("contentType", 0))
        }
        assertEquals(com.bridavel.kdksw.camera.CameraActivity::class.java.name, open(R.id.iv_pzfy)!!.component!!.className)
        // The record-number link opens WebActivity with its address in EXTRA_URL.
        open(R.id.ll_beian)!!.let {
            assertEquals(WebActivity::class.java.name, it.component!!.className)
            assertEquals("https://beian.miit.gov.cn/#/Integrated/recordQuery", it.getStringExtra(WebActivity.EXTRA_URL))
        }
    }

    @Test
    fun magnifierOpensOnceTheCameraIsAllowed() {
        // Without the camera permission, the click leads to a permission request. Android's
        // requestPermissions starts it as an activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", open(R.id.iv_fdj)!!.action)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The request was the only launch; the magnifier has not started.
        assertNull(shadowOf(main).nextStartedActivity)

        // Delivering a granted result and idling lets the held-back magnifier launch go ahead.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MagnifierActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
