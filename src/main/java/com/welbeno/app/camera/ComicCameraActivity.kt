/*
 * Shows a live rear-camera preview with CameraX, lets two seek bars drive exposure compensation
 * and zoom, and saves a JPEG when the shutter is tapped. startCamera runs from initView and again
 * from onResume after onPause has unbound everything; each run builds fresh preview, capture and
 * analysis use cases and binds them to this activity's lifecycle. The first successful bind sizes
 * both seek bars from the camera's limits, and later binds push the bars' current values back into
 * the new camera. takePhoto writes the file on cameraExecutor, asks the media scanner to index it
 * and then finishes the activity on the UI thread.
 */
package com.welbeno.app.camera

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.app.ui.base.BaseActivity2
import com.ui.widget.CustomSeekBar
import com.yn.magnifier.leying.R

import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import app.cookies.util.runIfActivity as checkStoragePermission
import app.cookies.util.getStoragePermissions
import app.cookies.util.checkPermission as requestPermissions
import core.common.util.StatusBarHelper
import common.tools.ext.DrawableUtil
import app.util.common.ClickBinder
import app.utils.location.ConfigStore as SpStorage
import common.util.tools.ToastUtil

class ComicCameraActivity : BaseActivity2() {
    /**
     * Replaced on every startCamera run and null until the first provider callback, which is why
     * takePhoto and the display listener null-check it.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var cameraExecutor: ExecutorService
    var savedUri: Uri? = null
    /**
     * Set by onPause once a provider exists and never cleared, so every resume after the first
     * pause rebinds the camera.
     */
    private var bindPending = false
    private var cameraProvider: ProcessCameraProvider? = null
    private var displayId: Int = 0
    private var preview: Preview? = null
    private var camera: Camera? = null

    /**
     * Tells startCamera whether to read zoom and exposure limits into the seek bars (first bind)
     * or reapply the bars' values (every later bind).
     */
    private var firstBind = true
    /**
     * Holds minus the lower bound of the exposure range, and stays 0 when compensation is
     * unsupported, so light progress then maps straight to the index.
     */
    private var maxExposureIndex = 0

    private val displayManager by lazy {
        getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Photos go into a folder named after the app string under the root directory returned by
     * DrawableUtil; takePhoto creates it on demand.
     */
    private val outputDirectory: String by lazy {
        DrawableUtil.getRootDirectory().path + "/" + resources.getString(com.umeng.umzid.R.string.app_name)
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        override fun onDisplayChanged(changedDisplayId: Int) {
            findViewById<FrameLayout>(R.id.camera_view)?.let { view ->
                // The id is compared with itself, so any display change updates the rotation
                if (changedDisplayId == changedDisplayId) {
                    // Only the capture use case follows rotation changes, so saved JPEGs match the
                    // current orientation while the preview keeps the rotation it was bound with.
                    imageCapture?.setTargetRotation(view.display.rotation)
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_comic_camera

    override fun onSetupComplete() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        SpStorage.put("isFirst", true)
        SpStorage.put("isFirst1", true)
        val backButton = findViewById<ImageView>(R.id.iv_back)
        StatusBarHelper.bindBack(this, backButton)
        StatusBarHelper.setStatusBar(this, false)
        checkStoragePermission { }

        // One thread serves both the analyzer and the capture callbacks, so a save waits for any
        // frame being analysed; it is shut down in onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // With a null handler the callbacks arrive on this thread's looper; unregistered in
        // onDestroy.
        displayManager.registerDisplayListener(displayListener, null)
        // Posting defers the read until the view is attached, when display is no longer null.
        findViewById<PreviewView>(R.id.camera_view).post {
            displayId = findViewById<PreviewView>(R.id.camera_view).display.displayId
        }

        // Returns at once; binding happens later on the main executor once the provider future
        // completes.
        startCamera()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        ClickBinder.bind(findViewById<ImageView>(R.id.take_photo_button), object : ClickBinder.OnClickListener {
            override fun onClick() {
                // takePhoto is handed over as the callback, so the capture starts only through the
                // storage permission helper.
                requestPermissions(getStoragePermissions(), 0, "isAblumImag") { takePhoto() }
            }
        })
        findViewById<CustomSeekBar>(R.id.seekbar_light).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            @SuppressLint("UnsafeOptInUsageError")
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                // Seek bar progress starts at zero, so the offset (minus the lower exposure index)
                // is subtracted to get the real index. With a range of -6..12 the bar max is 18,
                // and progress 6 gives index 0.
                camera?.cameraControl?.setExposureCompensationIndex(
                    findViewById<CustomSeekBar>(
                        R.id.seekbar_light
                    ).progress - maxExposureIndex
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        findViewById<CustomSeekBar>(R.id.seekbar_scale).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is tenths of a zoom step: with a bar max of 80, progress 25 asks for a
                // 2.5x ratio.
                camera?.cameraControl?.setZoomRatio(
                    findViewById<CustomSeekBar>(
                        R.id.seekbar_scale
                    ).progress.toFloat() / 10
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)
    }

    override fun onPause() {
        super.onPause()
        if (cameraProvider != null) {
            bindPending = true
            // Releases the camera while paused; onResume rebinds because bindPending is now true.
            cameraProvider!!.unbindAll()
        }
    }

    override fun onResume() {
        super.onResume()
        if (bindPending) {
            startCamera()
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                // get does not block here because the listener runs only after the future has
                // completed; a failure shows a toast and skips binding.
                cameraProvider = cameraProviderFuture.get()
            } catch (e: InterruptedException) {
                Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
                return@addListener
            } catch (e: ExecutionException) {
                Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
                return@addListener
            }

            // Falls back to rotation 0 when startCamera runs before the view is attached.
            val rotation = if (findViewById<PreviewView>(R.id.camera_view).display != null) {
                findViewById<PreviewView>(R.id.camera_view).display.rotation
            } else {
                0
            }

            val localCameraProvider = cameraProvider
                ?: throw IllegalStateException("Camera initialization failed.")

            // The portrait 1080x1920 target is shared by all three use cases so CameraX picks
            // matching sizes.
            preview = Preview.Builder()
                .setTargetRotation(rotation)
                .setTargetResolution(Size(1080, 1920))
                .build()

            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                .setTargetRotation(rotation)
                .setTargetResolution(Size(1080, 1920))
                .build()

            val imageAnalyzer = ImageAnalysis.Builder()
                .setTargetResolution(Size(1080, 1920))
                .setTargetRotation(rotation)
                .build()
                .also {
                    it.setAnalyzer(cameraExecutor, { image ->
                        val rotationDegrees = image.imageInfo.rotationDegrees
                        // Closing the frame lets the analysis deliver the next one.
                        image.close()
                    })
                }

            // Each run creates new use case instances, so the previous ones are removed before
            // binding the new set.
            localCameraProvider.unbindAll()

            try {
                // Binding to this activity lets the lifecycle start and stop the camera with it.
                camera = localCameraProvider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture, imageAnalyzer
                )

                if (firstBind) {
                    firstBind = false
                    val maxZoomRatio = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio
                    if (maxZoomRatio != null) {
                        // The ratio is truncated before scaling: a max zoom of 8.5 gives a bar max
                        // of 80, so the top reachable ratio is 8.0.
                        findViewById<CustomSeekBar>(R.id.seekbar_scale).max =
                            maxZoomRatio.toInt() * 10
                    }

                    val exposureState = camera?.cameraInfo?.exposureState
                    if (exposureState != null && exposureState.isExposureCompensationSupported) {
                        // The seek bar starts at zero, so its progress is shifted by minus the lower exposure index
                        maxExposureIndex = -exposureState.exposureCompensationRange.lower
                        findViewById<CustomSeekBar>(R.id.seekbar_light).max =
                            exposureState.exposureCompensationRange.upper - exposureState.exposureCompensationRange.lower
                        // Setting progress fires onProgressChanged, which sends index progress
                        // minus maxExposureIndex, i.e. 0, so the preview starts at neutral
                        // exposure.
                        findViewById<CustomSeekBar>(R.id.seekbar_light).progress = maxExposureIndex
                    }
                } else {
                    // The new camera starts with default zoom and exposure, so the values the user
                    // left on the bars are applied again after a pause.
                    camera?.cameraControl?.setZoomRatio(
                        findViewById<CustomSeekBar>(
                            R.id.seekbar_scale
                        ).progress.toFloat() / 10
                    )
                    camera?.cameraControl?.setExposureCompensationIndex(
                        findViewById<CustomSeekBar>(
                            R.id.seekbar_light
                        ).progress - maxExposureIndex
                    )
                }

                // The surface provider is attached only after a successful bind, so a failed bind
                // leaves the PreviewView blank.
                preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.camera_view).surfaceProvider)
            } catch (exc: Exception) {
                // A failed bind leaves the preview empty and imageCapture keeps the unbound
                // instance, so the user is told the camera did not start.
                Log.e("ComicCameraActivity", "Failed to bind use cases", exc)
                Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
            }

        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        // Does nothing when startCamera has not yet set the capture use case.
        val localImageCapture = imageCapture ?: return

        val metadata = ImageCapture.Metadata().apply {
            isReversedHorizontal = false
        }

        // mkdirs also creates missing parent folders; its result is not checked, so a failure
        // shows up later through onError.
        if (!File(outputDirectory).exists()) {
            File(outputDirectory).mkdirs()
        }
        // Names the file by the current time in milliseconds, e.g. 1700000000000.jpg.
        val photoFile = File(
            outputDirectory,
            "${System.currentTimeMillis()}" + ".jpg"
        )
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata)
            .build()

        // Both callbacks run on cameraExecutor, not the main thread.
        localImageCapture.takePicture(outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onError(exc: ImageCaptureException) {
                // On failure the activity stays open, so the user can tap the shutter again.
                Log.e("ComicCameraActivity", "Photo capture failed: ${exc.message}")
                exc.printStackTrace()
            }

            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                savedUri = output.savedUri
                // When saving to a File, output.savedUri can come back null, so the URI is built
                // from photoFile instead.
                if (savedUri == null) {
                    savedUri = Uri.fromFile(photoFile)
                }
                sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(
                            "file://" + DrawableUtil.getFilePath(this@ComicCameraActivity, savedUri)
                        )
                    )
                )
                // finish and the toast touch the UI, so they are moved off the capture thread.
                runOnUiThread {
                    finish()
                    ToastUtil.show("已保存到相册")
                }
            }
        })
    }

}
