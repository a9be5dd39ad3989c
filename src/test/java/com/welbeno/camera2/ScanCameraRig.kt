/*
 * Shared fixtures for the camera tests. ShadowImageCapture turns a still capture into writing a
 * small PNG, and addBackCamera registers a back camera that CameraX can bind to. The other helpers
 * grant permissions, pump the main looper and build activities through their full lifecycle.
 * camera opens ComicCameraActivity with the three extras it reads, and other tests use writePng to
 * create device images.
 */
package com.welbeno.camera2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.util.Size
import androidx.camera.core.ImageCapture
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor

/** The camera device for tests: a still capture writes a small real PNG and reports it saved. */
@Implements(ImageCapture::class)
class ShadowImageCapture {
    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        // The file is written before the callback is posted, so onImageSaved finds a complete
        // image; options.file!! means only file-backed output options work here.
        writePng(options.file!!)
        // The callback runs on the executor the caller passed, as with the real ImageCapture.
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(options.file))) }
    }
}

/**
 * A getter, so each use reads the application of the current test.
 */
val app get() = RuntimeEnvironment.getApplication()

fun writePng(file: File, color: Int = 0xFF2F6FEB.toInt()): File {
    file.parentFile?.mkdirs()
    // An 8 by 8 bitmap filled with one colour and written as PNG; use closes the stream even if
    // compress throws.
    file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** A back camera with the stream sizes CameraX needs, so the use cases can bind. */
fun addBackCamera() {
    val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(ch).apply {
        set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
        // HAL formats BLOB, IMPLEMENTATION_DEFINED and YCbCr_420_888
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
            // Three formats times three sizes gives nine output configurations.
            for (f in listOf(0x21, 0x22, 0x23)) for (s in listOf(Size(1920, 1080), Size(640, 480), Size(320, 240))) addOutputSize(f, s)
        }.build())
    }
    // Registered under id "0" on the CameraManager shadow, so camera enumeration finds it.
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ch)
}

/**
 * Permissions are granted on the application shadow, so checks made from any activity see them.
 */
fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** Runs the main looper (clock moved past the click debounce) until [done] holds, at most ~5 s. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

/**
 * Each round moves the looper clock on by 600 ms, then sleeps 50 ms of real time so background
 * threads can post. On timeout it returns false instead of throwing, so callers wrap it in
 * assertTrue.
 */
fun idleUntil(done: () -> Boolean): Boolean {
    repeat(100) {
        idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

/**
 * setup() drives create, start, postCreate, resume and visible.
 */
fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

/**
 * again goes to the isagin extra and number to isSelectorqNumber; both default to 0, which opens
 * the camera for a fresh pick rather than a retake.
 */
fun camera(type: Int = 2, again: Int = 0, number: Int = 0): ComicCameraActivity = open(ComicCameraActivity::class.java,
    Intent(app, ComicCameraActivity::class.java).putExtra("contentType", type).putExtra("isagin", again).putExtra("isSelectorqNumber", number))
