/*
 * Robolectric tests for the magnifier camera screen, with no camera device available. They reach
 * private fields and a private method through reflection. java.lang.reflect.Proxy builds Camera,
 * CameraControl, ImageInfo and ImageProxy objects whose handlers record calls or return fixed
 * answers. The activity is a field initializer, so JUnit builds a fresh one for each test method.
 */
package com.welbeno.app.camera

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.ImageView
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.ui.widget.CustomSeekBar
import com.yn.magnifier.leying.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MagnifierTest {
    private val activity = Robolectric.buildActivity(ComicCameraActivity::class.java).setup().get()

    @Test
    fun barsSetZoomRatioAndExposureIndex() {
        // No camera device here: a recording CameraControl stands in for the bound camera.
        val calls = mutableListOf<String>()
        // The handler logs each call's method name and first argument, and returns null for every
        // method.
        val control = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraControl::class.java)) { _, m, args ->
            calls.add("${m.name}=${args?.get(0)}"); null
        }
        // Only getCameraControl answers; every other Camera method returns null.
        val camera = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Camera::class.java)) { _, m, _ ->
            if (m.name == "getCameraControl") control else null
        }
        // Putting the proxy into the private camera field lets the seek-bar listeners reach the
        // recording control.
        ComicCameraActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.set(activity, camera)

        val zoom = activity.findViewById<CustomSeekBar>(R.id.seekbar_scale)
        // The zoom bar starts at 10. A progress of 25 must send setZoomRatio=2.5, a tenth of the
        // progress.
        assertEquals(10, zoom.progress)
        zoom.progress = 25
        // The light bar's progress goes to setExposureCompensationIndex unchanged, so 7 sends 7.
        activity.findViewById<CustomSeekBar>(R.id.seekbar_light).progress = 7
        // the bar's left end is zoom 1.0, the least a camera takes
        zoom.progress = 0
        // The calls must arrive in the same order as the progress changes.
        assertEquals(listOf("setZoomRatio=2.5", "setExposureCompensationIndex=7", "setZoomRatio=1.0"), calls)
    }

    @Test
    fun eachAnalysisFrameIsClosed() {
        // No frame arrives without a camera: hand the analyzer's body one.
        var closed = false
        // Every ImageInfo method answers 0, for example a rotation of 0 degrees.
        val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageInfo::class.java)) { _, _, _ -> 0 }
        val frame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) { "getImageInfo" -> info; "close" -> { closed = true; null }; else -> null }
        }
        // The analyzer body is found as the only declared method whose sole parameter is an
        // ImageProxy. A second such method would make single() throw.
        ComicCameraActivity::class.java.declaredMethods.single { it.parameterTypes.toList() == listOf(ImageProxy::class.java) }
            .apply { isAccessible = true }.invoke(activity, frame)
        // CameraX image analysis delivers no further frames until each one is closed.
        assertTrue(closed)
    }

    @Test
    fun shutterBeforeTheCameraIsReadyDoesNothing() {
        ShadowEnvironment.addExternalDir("primary")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // The provider has not answered yet, so there is no capture use case.
        ComicCameraActivity::class.java.getDeclaredField("imageCapture").apply { isAccessible = true }.set(activity, null)
        activity.findViewById<ImageView>(R.id.take_photo_button).performClick()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun shutterSavesIntoTheAppFolderAndCloses() {
        // All-files access (the storage check of type 0 on Android 11+) .
        ShadowEnvironment.addExternalDir("primary")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        activity.findViewById<ImageView>(R.id.take_photo_button).performClick()
        // The click alone creates the app folder under external storage, before any capture result
        // arrives.
        val folder = File(Environment.getExternalStorageDirectory(), "放大镜")
        assertTrue(folder.isDirectory)

        // No frame arrives without a camera: hand the capture's saved-callback a real file.
        val photo = File(folder, "1.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The class named takePhoto$1 is built from the activity and the target file and cast to
        // OnImageSavedCallback, so onImageSaved can run with no camera.
        val callback = Class.forName("com.welbeno.app.camera.ComicCameraActivity\$takePhoto\$1")
            .declaredConstructors[0].apply { isAccessible = true }
            .newInstance(activity, photo) as ImageCapture.OnImageSavedCallback
        // OutputFileResults(null) carries no saved URI, so the callback has to work from the file
        // it was built with.
        callback.onImageSaved(ImageCapture.OutputFileResults(null))
        // Idling runs what the callback posted to the main thread: the scan broadcast, the toast
        // and the finish.
        shadowOf(Looper.getMainLooper()).idle()

        val scan = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        // The scan broadcast's data is a file: URI built from the saved photo's path.
        assertEquals(Uri.parse("file://" + photo.path), scan.data)
        assertTrue(activity.isFinishing)
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
    }
}
