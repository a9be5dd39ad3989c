/*
 * Shows a back-camera preview, takes JPEG photos or lets the user pick one from an album screen,
 * and passes the photo path and the chosen language codes and labels to ImageTranslateActivity.
 * initView wires the buttons and calls initCamera, which creates the background executor and
 * starts an asynchronous provider lookup. When the lookup finishes, bindCameraUseCases binds
 * preview, capture and analysis to this activity's lifecycle on the main thread. onPause unbinds
 * everything and records that it did, so onResume binds again. Picker choices are kept in four
 * fields that startTranslation reads, and the flash field drives both the button icon and the
 * capture use case.
 */
package com.bridavel.kdksw.camera

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.common.util.concurrent.ListenableFuture
import com.app.ui.base.BaseActivity2
import com.photo.bean.Photo
import com.viewkit.grid.GridLineView as CameraGridView
import com.welbeno.camera2.PhotoAlbumActivity as AlbumActivity
import com.yn.magnifier.leying.R

import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.properties.Delegates

import common.lib.base.file.FileUtil as FileHelper
import app.cookies.util.runIfActivity as checkPermission
import app.cookies.util.getCameraPermissions
import app.cookies.util.getStoragePermissions
import app.cookies.util.checkPermission as requestPermissions
import app.util.common.ClickBinder as ClickHelper
import app.utils.location.ConfigStore
import core.common.util.StatusBarHelper as TitleBarHelper

class CameraActivity : BaseActivity2() {

    /**
     * Stays null until bindCameraUseCases runs, so capturePhoto and the flash toggle both handle
     * null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Assigned in initCamera and shut down in onDestroy. It runs both the frame analyzer and the
     * photo-save callbacks.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var languagePicker: LanguagePicker? = null
    /**
     * These defaults go to the translation screen until the picker reports a choice.
     * onLanguageSelected updates the codes and labels together.
     */
    private var fromLang = "auto"
    private var toLang = "en"
    private var fromLangLabel = "自动检测"
    private var toLangLabel = "英语"

    // Updates the flash button icon whenever the flash mode changes.
    private var flashMode by Delegates.observable(ImageCapture.FLASH_MODE_OFF) { _, _, newValue ->
        findViewById<ImageView>(R.id.iv_cameta_light).setImageResource(
            when (newValue) {
                // Only FLASH_MODE_ON gets this icon. Every other mode gets the one below.
                ImageCapture.FLASH_MODE_ON -> 2131492884
                else -> 2131492885
            }
        )
    }

    override fun getLayoutId(): Int = 2131427421

    override fun onSetupComplete() {}

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Album result: only with result code 701 is the "photos" extra read as a Photo. Its first
        // path, if there is one, starts translation.
        if (requestCode == 700 && resultCode == 701) {
            if (data != null) {
                startTranslation(data.getParcelableExtra<Photo>("photos")?.photoPaths?.firstOrNull())
            }
        } else if (requestCode == 1001) {
            // Request 1001 reopens the album with contentType 6 only above API level R and when
            // all-files access is granted. Otherwise nothing happens.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                startActivityForResult(Intent(this@CameraActivity, AlbumActivity::class.java).putExtra("contentType", 6), 700)
            }
        } else if (requestCode == 998 && resultCode == 996) {
            // When the translation screen, started with 998, returns 996, this screen closes as
            // well.
            finish()
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        ConfigStore.put("isFirst", true)
        ConfigStore.put("isFirst1", true)
        TitleBarHelper.initTitle(this, findViewById<RelativeLayout>(R.id.ly_top_title))
        TitleBarHelper.setLightStatus(this, false)
        // Runs before any click listener is set, so cameraExecutor exists by the time takePhoto
        // can use it.
        initCamera()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_cameta_gril).isSelected = false
        findViewById<ImageView>(R.id.iv_cameta_gril).setOnClickListener {
            checkPermission {
                val ivCamera = findViewById<ImageView>(R.id.iv_cameta_gril)

                // isSelected records whether the grid is showing. Each tap sets the icon and grid
                // visibility from the state before the tap and then flips the flag.
                if (ivCamera.isSelected) {

                    ivCamera.setImageResource(2131492883)

                    findViewById<CameraGridView>(R.id.gridview).visibility = View.GONE

                } else {

                    ivCamera.setImageResource(2131492882)

                    findViewById<CameraGridView>(R.id.gridview).visibility = View.VISIBLE

                }

                ivCamera.isSelected = !ivCamera.isSelected
            }
        }


        findViewById<ImageView>(R.id.iv_cameta_light).setOnClickListener {

            checkPermission {

                // Toggles between flash off and flash on.
                flashMode = if (flashMode == ImageCapture.FLASH_MODE_OFF) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF

                // Also pushes the mode to the live use case. If the camera is not bound yet,
                // bindCameraUseCases reads flashMode when it builds the capture use case.
                imageCapture?.flashMode = flashMode

            }
        }

        ClickHelper.setOnClick(findViewById<TextView>(R.id.album_button), object : ClickHelper.Callback {
            override fun onClick() {
                // The album opens only inside the block given to requestPermissions and then
                // checkPermission. It uses request code 700, which onActivityResult handles.
                requestPermissions(
                    getStoragePermissions(),
                    5,
                    "isAblumImag"
                ) {
                    checkPermission {
                        startActivityForResult(Intent(this@CameraActivity, AlbumActivity::class.java).putExtra("contentType", 6), 700)
                    }
                }
            }
        })
        ClickHelper.setOnClick(findViewById<ImageView>(R.id.take_photo_button), object : ClickHelper.Callback {
            override fun onClick() {
                // The capture path goes through the same two helpers as the album, here with the
                // camera permission list, 2 and "isCamera".
                requestPermissions(getCameraPermissions(), 2, "isCamera") {
                    checkPermission { takePhoto() }
                }
            }
        })
        ClickHelper.setOnClick(findViewById<RelativeLayout>(R.id.ly_translation), object : ClickHelper.Callback {
            override fun onClick() {
                // The picker is created once and reused. The listener is set again on every tap,
                // after show.
                if (languagePicker == null) {
                    languagePicker = LanguagePicker(this@CameraActivity)
                }
                languagePicker!!.show(supportFragmentManager)
                languagePicker!!.setLanguageSelectListener(object : LanguagePicker.OnLanguageSelectListener {
                    override fun onLanguageSelected(mfrom: String, mto: String, mfromTxt: String, mtoTxt: String) {
                        fromLang = mfrom
                        toLang = mto
                        fromLangLabel = mfromTxt
                        toLangLabel = mtoTxt
                        findViewById<TextView>(R.id.tv_form).text = fromLangLabel
                        findViewById<TextView>(R.id.tv_to).text = toLangLabel
                    }
                })
            }
        })
    }

    private fun startTranslation(photoPath: String?) {
        // A null or empty path is ignored, so an album result without a path starts nothing.
        if (photoPath.isNullOrEmpty()) return
        // Request code 998 lets onActivityResult close this screen when the translation screen
        // returns 996.
        startActivityForResult(
            Intent(this@CameraActivity, ImageTranslateActivity::class.java)
                .putExtra("photos", photoPath)
                .putExtra("from", fromLang)
                .putExtra("to", toLang)
                .putExtra("fromTxt", fromLangLabel)
                .putExtra("toTxt", toLangLabel),
            998
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    // Set when the camera was unbound in onPause, so it is bound again in onResume.
    private var resumePending: Boolean = false

    override fun onPause() {
        super.onPause()
        // A rebind is flagged only when a provider exists. If the provider future has not finished
        // yet, nothing is unbound here and onResume does not restart the camera.
        cameraProvider?.let {
            resumePending = true
            it.unbindAll()
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag starts false, so the first resume after initView does not bind a second time.
        if (resumePending) {
            startCamera()
            resumePending = false
        }
    }

    override fun onStop() {
        super.onStop()
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor. By then the future is complete, so get() in
        // bindCameraUseCases does not block, and its view lookups happen on the UI thread.
        cameraProviderFuture.addListener({
            bindCameraUseCases(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        capturePhoto()
    }

    private fun initCamera() {
        cameraExecutor = Executors.newSingleThreadExecutor()
        flashMode = ImageCapture.FLASH_MODE_OFF
        startCamera()
    }

    private fun bindCameraUseCases(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        try {
            cameraProvider = cameraProviderFuture.get()
        } catch (e: InterruptedException) {
            Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
            return
        } catch (e: ExecutionException) {
            Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
            return
        }
        // display is null while the view is not attached to a window. In that case rotation 0 is
        // used.
        val rotation = if (findViewById<PreviewView>(R.id.camera_view).display != null) {
            findViewById<PreviewView>(R.id.camera_view).display.rotation
        } else {
            Surface.ROTATION_0
        }
        val provider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
        // All three use cases ask for 1080x1920 at the same rotation. CameraX treats
        // setTargetResolution as a request and may choose the closest supported size.
        preview = Preview.Builder()
            .setTargetRotation(rotation)
            .setTargetResolution(Size(1080, 1920))
            .build()
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setFlashMode(flashMode)
            .setTargetRotation(rotation)
            .setTargetResolution(Size(1080, 1920))
            .build()
        val imageAnalyzer = ImageAnalysis.Builder()
            .setTargetResolution(Size(1080, 1920))
            .setTargetRotation(rotation)
            .build()
        // Frames are analyzed on cameraExecutor, off the main thread.
        imageAnalyzer.setAnalyzer(cameraExecutor, ::analyzeImage)
        // Clearing earlier bindings first means a rebind from onResume leaves only these three use
        // cases attached.
        provider.unbindAll()
        try {
            // Binds to the back camera for this activity's lifecycle. CameraX then starts and
            // stops the camera with the activity's state.
            provider.bindToLifecycle(
                this,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                imageCapture,
                imageAnalyzer
            )
            // Attached only after a successful bindToLifecycle; if binding throws, the error is
            // logged and shown, and the preview stays blank.
            preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.camera_view).surfaceProvider)
        } catch (e: Exception) {
            Log.e("ComicCameraActivity", "Failed to bind use cases", e)
            Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun analyzeImage(image: ImageProxy) {
        image.imageInfo.rotationDegrees
        // Closing the frame lets the analysis deliver the next one.
        image.close()
    }

    private fun capturePhoto() {
        // Requires bindCameraUseCases to have run; before that, imageCapture is null and the tap
        // does nothing.
        val imageCapture = imageCapture ?: return
        // Saves the image without horizontal mirroring.
        val metadata = ImageCapture.Metadata().apply {
            isReversedHorizontal = false
        }
        // The file name is the current time in milliseconds plus ".jpg".
        val file = FileHelper.newFile(this, "${System.currentTimeMillis()}.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(file)
            .setMetadata(metadata)
            .build()
        // Both callbacks run on cameraExecutor, not the main thread.
        imageCapture.takePicture(outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onError(exception: ImageCaptureException) {
                // A failed capture is only logged. The user sees no message, and no translation
                // starts.
                Log.e("ComicCameraActivity", "Photo capture failed: ${exception.message}")
                exception.printStackTrace()
            }

            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // startTranslation starts an activity, so it is moved to the UI thread.
                runOnUiThread {
                    if (!file.getAbsolutePath().isNullOrEmpty()) {
                        startTranslation(file.getAbsolutePath())
                    }
                }
            }
        })
    }
}
