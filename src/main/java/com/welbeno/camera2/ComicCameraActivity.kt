/*
 * Runs a CameraX back-camera screen that binds a preview, a still capture and a frame analyzer
 * that discards its result, then collects shots into photoPaths in single or multi mode up to
 * maxPhotoCount. proceedToResult packs the paths into a Photo and opens PhotoEditActivity, or,
 * when the screen was opened as a retake (isAgain != 0), returns them with result code 601.
 * contentType chooses the layout, photo limit and label, and switchCaptureMode is the one path for
 * changing type, shot mode or leaving; it asks for confirmation while photos exist. initView reads
 * the intent first through initIntentData, and the camera starts only once camera permission is
 * held. onPause unbinds the camera and marks it for restart, and onResume rebinds it. The
 * companion accessors expose this private state to the capture action classes.
 */
package com.welbeno.camera2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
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
import androidx.recyclerview.widget.RecyclerView
import app.util.common.ClickBinder as ClickUtils
import android.graphics.Color
import android.view.Gravity
import com.welbeno.camera2.PhotoAlbumActivity as AlbumActivity
import com.welbeno.camera2.activity.PhotoEditActivity
import com.welbeno.camera2.capture.AlbumPermissionAction
import com.welbeno.camera2.capture.AlbumPermissionWithCardAction
import com.welbeno.camera2.capture.CameraPermissionCallback
import com.welbeno.camera2.capture.EmptyCallback
import com.welbeno.camera2.capture.FlashToggleAction
import com.welbeno.camera2.capture.ImageCaptureOrientationListener
import com.welbeno.camera2.capture.LightIconObserver
import com.welbeno.camera2.capture.ModeConfirmListener
import com.welbeno.camera2.capture.RefreshPhotosAction
import com.welbeno.camera2.capture.ShootModeOneAction
import com.welbeno.camera2.capture.ShootModeTwoAction
import com.welbeno.camera2.capture.ToggleGridAction
import com.scandata.bean.CardTypeBean
import app.utils.location.ConfigStore
import common.util.tools.DateUtil as DateFormatter
import core.common.util.StatusBarHelper as TitleBarHelper
import common.util.tools.ToastUtil as ToastUtils
import app.ui.dialog.ConfirmDialog
import common.lib.base.file.FileUtil
import app.cookies.util.checkAndRequest
import app.cookies.util.getCameraPermissions
import app.cookies.util.getStoragePermissions
import app.cookies.util.runAfterCheck as runWhenActiveAlt
import com.bumptech.glide.Glide
import com.welbeno.scan.base.BaseActivity
import com.obmeren.identify.IdentyViewModel
import com.obmeren.identify.loadFunctionData
import com.photo.bean.Photo
import com.yn.magnifier.leying.R
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.properties.Delegates

class ComicCameraActivity : BaseActivity<IdentyViewModel>() {

    /**
     * Read from the intent only on a retake, then replaced by the cardTypes observer and by taps
     * in the card adapter; it is passed onward only when contentType is 1.
     */
    private var cardType: String? = null
    private var confirmDialog: ConfirmDialog? = null

    /**
     * Selects the branch in updateUiForType and the label in proceedToResult, and matches the
     * index of the function strip label that set it.
     */
    private var contentType = 0

    /**
     * 0 is the normal flow into the editor. Any other value makes results go back to the caller
     * with code 601, and 1 also hides the single/multi selector.
     */
    private var isAgain = 0

    /**
     * Taken from the intent, and used as maxPhotoCount on a retake.
     */
    private var selectorNumber = 0
    /**
     * The default of 20 is restored by updateUiForType in the normal flow. tryTakePicture refuses
     * a shot in multi mode when the count equals it, and onImageSaved proceeds when the count
     * reaches it.
     */
    private var maxPhotoCount = 20
    /**
     * resetPhotos replaces this with a new list instead of clearing it.
     */
    private var photoPaths: MutableList<String> = ArrayList()

    /**
     * Written by the flashMode delegate, and written directly by setFlashModeValue without going
     * through the delegate.
     */
    private var flashModeValue = 0

    /**
     * Filled by captureDisplayId once the preview view is laid out, so that displayListener can
     * ignore other displays.
     */
    private var displayId = 0
    /**
     * Set in onPause only when a provider exists, so onResume rebinds only a camera that had been
     * started.
     */
    private var cameraNeedsRestart = false
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Created in initIntentData before startCamera can run, because the analyzer and the capture
     * callback run on it. onDestroy shuts it down.
     */
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Lazy, so the system service is looked up only after the activity has a context.
     */
    private val displayManagerLazy = lazy {
        getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Each assignment to flashMode runs this callback: it mirrors the value, pushes it to the live
     * ImageCapture if one is bound, and sets flashIcon. For example, setFlashModeOf(activity,
     * ImageCapture.FLASH_MODE_ON) changes the flash of the bound capture at once, with no rebind.
     * The initial OFF value does not run the callback.
     */
    private val flashModeDelegate = Delegates.observable(ImageCapture.FLASH_MODE_OFF) { _, _, newValue ->
        flashModeValue = newValue
        imageCapture?.flashMode = newValue
        flashIcon = newValue
    }
    private var flashMode by flashModeDelegate
    /**
     * Assigned only from the flashMode callback above.
     */
    private var flashIcon by LightIconObserver(ImageCapture.FLASH_MODE_OFF, this)

    // Keeps the capture rotation in line with the display the preview is shown on.
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        // Acts only when the changed display is the one captured for the preview and the view is
        // still attached. Only capture rotation is updated; the preview and the analysis keep the
        // rotation they got in startCamera.
        override fun onDisplayChanged(changedDisplayId: Int) {
            val view = findViewById<PreviewView?>(R.id.camera_view) ?: return
            if (changedDisplayId == displayId && view.display != null) {
                imageCapture?.targetRotation = view.display.rotation
            }
        }
    }

    /**
     * Enabled in every onStart and disabled only in onDestroy.
     */
    private val orientationListenerLazy = lazy<OrientationEventListener> {
        ImageCaptureOrientationListener(this)
    }

    override fun getLayoutId(): Int = 2131427358

    override fun createViewModel(): IdentyViewModel = getViewModel(clazz = IdentyViewModel::class)

    fun getDisplayManager(): DisplayManager = displayManagerLazy.value

    fun getOrientationListener(): OrientationEventListener = orientationListenerLazy.value


    override fun onStart() {
        super.onStart()
        getOrientationListener().enable()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Both flags are written on every initView. onPause writes "isFirst" again.
        ConfigStore.put("isFirst", true)
        ConfigStore.put("isFirst1", true)
        findViewById<View>(R.id.ly_top_title).let {
            TitleBarHelper.attach(this, it)
        }
        TitleBarHelper.setStyle(this, false)
        // Must run before loadFunctionData, which reads the isAgain and contentType values this
        // sets from the intent.
        initIntentData()
        loadFunctionData(isAgain, contentType, viewModel)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackClick(it) }
        findViewById<ImageView>(R.id.iv_cameta_gril).isSelected = false
        findViewById<ImageView>(R.id.iv_cameta_gril).setOnClickListener { onGridClick(it) }
        findViewById<ImageView>(R.id.iv_cameta_light).setOnClickListener { onFlashClick(it) }
        findViewById<TextView>(R.id.rb_take_single).setOnClickListener { onSingleModeClick(it) }
        findViewById<RadioButton>(R.id.rb_take_more).setOnClickListener { onMoreModeClick(it) }
        val albumMultiple = findViewById<TextView>(R.id.album_button)
        ClickUtils.setOnClick(albumMultiple, object : ClickUtils.OnSingleClick {
            override fun onClick() {
                // Storage permission is requested under code 5. The album launch is passed as the
                // trailing block, and card mode picks a separate action.
                checkAndRequest(
                    this@ComicCameraActivity,
                    getStoragePermissions(),
                    5,
                    "isAblumImag"
                ) {
                    // Card mode also hands the chosen card type to the album.
                    if (contentType == 1) {
                        AlbumPermissionWithCardAction(this@ComicCameraActivity).invoke()
                    } else {
                        AlbumPermissionAction(this@ComicCameraActivity).invoke()
                    }
                }
            }
        })
        // The single-pick album caps the selection at 1 and uses request 700. The result comes
        // back in onActivityResult under 700/701.
        val albumSingle = findViewById<TextView>(R.id.album_button_one)
        ClickUtils.setOnClick(albumSingle, object : ClickUtils.OnSingleClick {
            override fun onClick() {
                checkAndRequest(
                    this@ComicCameraActivity,
                    getStoragePermissions(),
                    5,
                    "isAblumImag"
                ) {
                    startActivityForResult(
                        Intent(this@ComicCameraActivity, AlbumActivity::class.java)
                            .putExtra("maxCount", 1),
                        700
                    )
                }
            }
        })
        val moreNext = findViewById<TextView>(R.id.tv_more_next)
        ClickUtils.setOnClick(moreNext, object : ClickUtils.OnSingleClick {
            override fun onClick() {
                // Ends a multi-shot batch early with whatever photos have been taken so far.
                runWhenActiveAlt(this@ComicCameraActivity) { proceedToResult() }
            }
        })
        val cardBack = findViewById<TextView>(R.id.tv_card_back)
        ClickUtils.setOnClick(cardBack, object : ClickUtils.OnSingleClick {
            override fun onClick() {
                // Mode 3 asks for confirmation while photos exist. Otherwise it resets the batch,
                // selects multi mode and hides ly_camera.
                switchCaptureMode(3)
            }
        })
        val takePicture = findViewById<ImageView>(R.id.take_photo_button)
        ClickUtils.setOnClick(takePicture, object : ClickUtils.OnSingleClick {
            override fun onClick() {
                // A picture is taken only when permission is already granted; the tap that
                // triggers the request does not shoot.
                if (ContextCompat.checkSelfPermission(
                        this@ComicCameraActivity,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    tryTakePicture()
                } else {
                    checkAndRequest(
                        this@ComicCameraActivity,
                        getCameraPermissions(),
                        2,
                        "isCamera"
                    ) {
                        // Granted now: the camera starts and the next tap shoots.
                        startCamera()
                    }
                }
            }
        })
    }

    /**
     * Ends the batch and returns the controls to single mode with both mode buttons visible,
     * whichever mode was active.
     */
    private fun resetPhotos(resetRecycler: Boolean = false) {
        photoPaths = ArrayList()
        // Checked before the selection is reset below. In multi mode the preview is redrawn from
        // the empty list, which shows a count of 0 and leaves the old thumbnail in place.
        if (findViewById<RadioButton>(R.id.rb_take_more).isSelected) {
            findViewById<FrameLayout>(R.id.fy_more).visibility = View.INVISIBLE
            updatePreviewAfterLoad()
        }
        findViewById<TextView>(R.id.tv_take_more_tip).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fy_more).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.rb_take_single).isSelected = true
        findViewById<RadioButton>(R.id.rb_take_more).isSelected = false
        // The colour and background pairs here mirror mode 1 in setCaptureModeUi.
        findViewById<TextView>(R.id.rb_take_single).setTextColor(resources.getColor(2131034159))
        findViewById<TextView>(R.id.rb_take_single).setBackgroundResource(2131165410)
        findViewById<RadioButton>(R.id.rb_take_more).setTextColor(resources.getColor(2131034186))
        findViewById<RadioButton>(R.id.rb_take_more).setBackgroundResource(2131034365)
        findViewById<TextView>(R.id.rb_take_single).visibility = View.VISIBLE
        findViewById<RadioButton>(R.id.rb_take_more).visibility = View.VISIBLE
    }

    /**
     * Request 799 asks for camera permission again. 700/701 carries a single photo picked from the
     * album. Result codes 999 (text recognition only) and 599 close the screen whatever the
     * request was. Any exception in the body is caught and dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 799) {
                checkAndRequest(
                    this,
                    getCameraPermissions(),
                    2,
                    "isCamera",
                    CameraPermissionCallback(this)
                )
            }
            if (requestCode == 700 &&
                resultCode == 701 &&
                data != null
            ) {
                val photo = data.getParcelableExtra<Photo>("photos")
                // On a retake the picked photo goes straight back to the caller instead of to the
                // editor.
                if (isAgain != 0) {
                    setResult(601, Intent().putExtra("photos", photo))
                    finish()
                } else {
                    // cardType is sent only for contentType 1; for other types the extra is null.
                    val intent = Intent(this, PhotoEditActivity::class.java).putExtra(
                        "photos",
                        photo
                    ).putExtra("contentType", contentType).putExtra("cardType", cardType.takeIf { contentType == 1 })
                    startActivityForResult(intent, 998)
                    // Runs after the editor is launched, so the screen is clean in single mode
                    // when the user comes back.
                    resetPhotos()
                }
            }
            if (resultCode == 999 && contentType == 2) finish()
            if (resultCode == 599) finish()
        } catch (_: Exception) {
        }
    }

    override fun onBackPressed() {
        // Mode 4 asks for confirmation while photos exist and otherwise finishes;
        // super.onBackPressed is not called.
        switchCaptureMode(4)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listeners registered in initIntentData are removed here, and the executor is shut
        // down.
        cameraExecutor.shutdown()
        getDisplayManager().unregisterDisplayListener(displayListener)
        getOrientationListener().disable()
    }

    override fun onPause() {
        super.onPause()
        ConfigStore.put("isFirst", true)
        // All use cases are unbound when the screen leaves the foreground. The flag tells onResume
        // to bind them again.
        cameraProvider?.let {
            cameraNeedsRestart = true
            it.unbindAll()
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared even when permission is now missing, so the camera then stays off
        // until the permission flow calls startCamera.
        if (cameraNeedsRestart) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            }
            cameraNeedsRestart = false
        }
    }

    /**
     * Needs the view attached to a display, which is why initIntentData calls it from post.
     */
    private fun captureDisplayId() {
        displayId = findViewById<PreviewView>(R.id.camera_view).display.displayId
    }
    fun getMaxPhotoCount(): Int {
        return maxPhotoCount
    }

    /**
     * Requires startCamera to have built imageCapture; otherwise it throws IllegalStateException.
     * Each shot goes to its own file named by the current time in milliseconds.
     */
    private fun takePicture() {
        val cap = imageCapture ?: throw IllegalStateException("Camera initialization failed.")
        val metadata = ImageCapture.Metadata().apply {
            // Horizontal reversal is turned off, so the back-camera shot is saved as the sensor
            // sees it.
            isReversedHorizontal = false
        }
        val photoFile = FileUtil.getPhotoFile(this, "${System.currentTimeMillis()}.png")

        val options = ImageCapture.OutputFileOptions.Builder(photoFile)
            .setMetadata(metadata)
            .build()

        // The callbacks run on cameraExecutor, a background thread, so onImageSaved moves all list
        // and view work onto the UI thread.
        cap.takePicture(
            options,
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    // On failure the error is only logged: no path is added and the UI does not
                    // change.
                    Log.e("ComicCameraActivity", "Photo capture failed: ${exc.message}")
                    exc.printStackTrace()
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    runOnUiThread {
                        photoPaths.add(photoFile.absolutePath)
                        // Proceeds when single mode is active or the limit is reached. For
                        // example, with a limit of 20 in multi mode, saves 1 to 19 show the strip
                        // and the 20th opens the editor. Otherwise the mode buttons are hidden so
                        // the mode cannot change mid-batch.
                        if (photoPaths.size == getMaxPhotoCount() ||
                            findViewById<TextView>(R.id.rb_take_single).isSelected
                        ) {
                            proceedToResult()
                            // Card scan hides the single/multi selector once the result is sent.
                            if (contentType == 1) {
                                findViewById<LinearLayout>(R.id.rg_single_more).visibility = View.GONE
                            }
                        } else {
                            findViewById<TextView>(R.id.tv_take_more_tip).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.rb_take_single).visibility = View.GONE
                            findViewById<RadioButton>(R.id.rb_take_more).visibility = View.GONE
                            findViewById<FrameLayout>(R.id.fy_more).visibility = View.VISIBLE
                            RefreshPhotosAction(this@ComicCameraActivity).invoke()
                        }
                    }
                }
            }
        )
    }

    /**
     * The limit is checked only in multi mode. In single mode each saved shot proceeds and resets
     * the list, so the count never builds up. For example, with a limit of 20 and 20 paths, this
     * shows the limit toast and hides the selector instead of shooting.
     */
    private fun tryTakePicture() {
        if (findViewById<RadioButton>(R.id.rb_take_more).isSelected) {
            if (photoPaths.size == maxPhotoCount) {
                findViewById<LinearLayout>(R.id.rg_single_more).visibility = View.GONE
                ToastUtils.show("最多支持拍摄${maxPhotoCount}张")
                return
            }
        }
        takePicture()
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun startCamera() {
        // The provider arrives asynchronously. The listener runs on the main executor, so it can
        // read views directly.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                // If getting the provider fails, a toast is shown and nothing is bound.
                cameraProvider = cameraProviderFuture.get()
            } catch (e: InterruptedException) {
                Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
                return@addListener
            } catch (e: ExecutionException) {
                Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
                return@addListener
            }
            // Falls back to Surface.ROTATION_0 when the preview view is not yet attached to a
            // display.
            val rotation = findViewById<PreviewView>(R.id.camera_view).display?.rotation ?: 0
            val provider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
            // All three use cases ask for 1080x1920. CameraX picks the closest size the device
            // supports.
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
            val analysis = ImageAnalysis.Builder()
                .setTargetResolution(Size(1080, 1920))
                .setTargetRotation(rotation)
                .build()
            // The analyzer only reads the rotation and drops the result, then closes the frame so
            // the next one can come.
            analysis.setAnalyzer(cameraExecutor) { image: ImageProxy ->
                image.imageInfo.rotationDegrees
                image.close()
            }
            // Cleared first, because this method runs again from onResume and from the permission
            // callback, and binding the same use cases a second time would fail.
            provider.unbindAll()
            try {
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview!!,
                    imageCapture!!,
                    analysis
                )
                // The surface provider is attached only after a successful bind. A bind failure is
                // logged and leaves the preview blank.
                preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.camera_view).surfaceProvider)
            } catch (e: Exception) {
                Log.e("ComicCameraActivity", "Failed to bind use cases", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Shows the number of photos taken and loads the newest one into the thumbnail. With an empty
     * list only the count changes, to "0".
     */
    private fun updatePreviewAfterLoad() {
        findViewById<TextView>(R.id.tv_phone_number).text = photoPaths.size.toString()
        if (photoPaths.size > 0) {
            Glide.with(this).load(photoPaths[photoPaths.size - 1]).into(findViewById<ImageView>(R.id.iv_top_phone))
        }
    }

    private fun proceedToResult(filePath: String? = null) {
        // A retake returns every path taken in one Photo with code 601, skipping labels and the
        // editor.
        if (isAgain != 0) {
            setResult(
                601,
                Intent().putExtra("photos", Photo(photoPaths))
            )
            finish()
            return
        }
        val timestamp = System.currentTimeMillis()
        // The card type goes on only from card scan.
        val cardType = cardType.takeIf { contentType == 1 }
        // Content type 6 and any value above 10 map to an empty label.
        val typeLabel = when (contentType) {
            0 -> "文件扫描"
            1 -> "证件扫描"
            2 -> "拍图识字"
            3 -> "红酒识别"
            4 -> "添加水印"
            5 -> "格式转换"
            7 -> "营业执照核验"
            8 -> "地标识别"
            9 -> "车型识别"
            10 -> "印章识别"
            else -> ""
        }
        // The name is the label followed by the formatted timestamp, for example contentType 2 at
        // time t gives that label plus DateFormatter.format(t). The card type becomes "" outside
        // card scan, and the same timestamp is stored as well.
        val photos = Photo(
            photoPaths,
            typeLabel,
            typeLabel + DateFormatter.format(timestamp),
            cardType ?: "",
            0,
            timestamp
        )
        // The Photo is already built from the old list, and the reset gives the next batch a new
        // one.
        resetPhotos()
        val intent = Intent(this, PhotoEditActivity::class.java).apply {
            putExtra("photos", photos)
            putExtra("contentType", contentType)
            putExtra("cardType", cardType)
        }
        startActivityForResult(intent, 998)
    }

    // With photos already taken, asks before dropping them; otherwise applies the mode directly.
    private fun switchCaptureMode(mode: Int, type: Int = 0) {
        // Modes: 0 changes the content type to `type`, 1 and 2 choose single or multi shooting, 3
        // is the card back button, and 4 or any other value leaves the screen. For example, with 3
        // photos taken, tapping a function label shows the dialog; with none, it sets contentType,
        // resets and relays out directly.
        if (photoPaths.size > 0) {
            val switchTip = "切换将放弃已拍摄页面，确定切换吗？"
            // Built once with the text for the first mode seen and then reused. setContent below
            // rewrites the text for every mode.
            if (confirmDialog == null) {
                confirmDialog = ConfirmDialog(
                    this,
                    "提示",
                    if (mode == 0) "切换将放弃已拍摄页面，确定切换吗？" else "返回将放弃已拍摄页面，确认返回吗？"
                )
            }
            // The listeners are replaced on each call, so a confirm applies the latest mode and
            // type.
            confirmDialog!!.setConfirmListener(ModeConfirmListener(mode, this, type))
            confirmDialog!!.setCancelListener(EmptyCallback(mode))
            confirmDialog!!.show()
            // Set after show, so a dialog first built for mode 0 still shows the return text when
            // it is later opened for back.
            confirmDialog!!.setContent(if (mode != 0) "返回将放弃已拍摄页面，确认返回吗？" else switchTip)
        } else if (mode != 1 && mode != 2) {
            if (mode == 3) {
                resetPhotos()
                findViewById<RadioButton>(R.id.rb_take_more).isSelected = true
                findViewById<LinearLayout>(R.id.ly_camera).visibility = View.GONE
            } else if (mode == 0) {
                contentType = type
                resetPhotos()
                updateUiForType(type)
            } else {
                finish()
            }
        } else {
            // Without photos, changing shot mode only restyles the buttons and shows a toast.
            setCaptureModeUi(mode)
            ToastUtils.show(if (mode == 1) "启用单张拍摄" else "启用多张拍摄")
        }
    }

    // The layout follows the current content type.
    private fun updateUiForType(type: Int) {
        // Branches on the contentType field, not on the parameter, so callers set contentType
        // first, as the mode 0 branch of switchCaptureMode does.
        when (contentType) {
            0 -> {
                findViewById<ImageView>(R.id.iv_cameta_light).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_cameta_gril).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.fy_more).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.ly_camera).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.ry_child_function).visibility = View.GONE
                findViewById<TextView>(R.id.tv_card_back).visibility = View.GONE
                findViewById<TextView>(R.id.album_button).visibility = View.VISIBLE
                findViewById<TextView>(R.id.album_button_one).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.layout_card_market).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ry_bottom_function).setBackgroundColor(resources.getColor(2131034186))
                // In the normal flow the limit is 20 with the selector shown. On a retake the
                // limit is selectorNumber; isAgain 1 also forces single mode and hides the
                // selector, while other retake values keep it.
                if (isAgain == 0) {
                    maxPhotoCount = 20
                    findViewById<LinearLayout>(R.id.rg_single_more).visibility = View.VISIBLE
                } else {
                    maxPhotoCount = selectorNumber
                    if (isAgain == 1) {
                        findViewById<LinearLayout>(R.id.rg_single_more).visibility = View.GONE
                        findViewById<TextView>(R.id.rb_take_single).isSelected = true
                        findViewById<RadioButton>(R.id.rb_take_more).isSelected = false
                    } else {
                        findViewById<LinearLayout>(R.id.rg_single_more).visibility = View.VISIBLE
                    }
                }
            }
            1 -> {
                findViewById<ImageView>(R.id.iv_cameta_light).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_cameta_gril).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.fy_more).visibility = View.INVISIBLE
                findViewById<RecyclerView>(R.id.ry_child_function).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ly_camera).visibility = View.GONE
                findViewById<TextView>(R.id.tv_card_back).visibility = View.GONE
                findViewById<TextView>(R.id.album_button).visibility = View.VISIBLE
                findViewById<TextView>(R.id.album_button_one).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.layout_card_market).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ry_bottom_function).setBackgroundColor(resources.getColor(2131034192))
                // Card scan leaves maxPhotoCount unchanged and asks the view model for card types,
                // which arrive in the cardTypes observer in initData.
                viewModel.getCardType()
            }
            2, 4 -> {
                findViewById<ImageView>(R.id.iv_cameta_light).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_cameta_gril).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.fy_more).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.ly_camera).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.ry_child_function).visibility = View.GONE
                findViewById<TextView>(R.id.tv_card_back).visibility = View.GONE
                findViewById<TextView>(R.id.album_button).visibility = View.VISIBLE
                findViewById<TextView>(R.id.album_button_one).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.layout_card_market).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ry_bottom_function).setBackgroundColor(resources.getColor(2131034186))
                // Unlike type 0, only isAgain 1 switches to selectorNumber and forced single mode;
                // any other value, including other retake values, resets the limit to 20.
                if (isAgain != 1) {
                    maxPhotoCount = 20
                    findViewById<LinearLayout>(R.id.rg_single_more).visibility = View.VISIBLE
                } else {
                    maxPhotoCount = selectorNumber
                    findViewById<LinearLayout>(R.id.rg_single_more).visibility = View.GONE
                    findViewById<TextView>(R.id.rb_take_single).isSelected = true
                    findViewById<RadioButton>(R.id.rb_take_more).isSelected = false
                }
            }
            else -> {
                findViewById<ImageView>(R.id.iv_cameta_light).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_cameta_gril).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.fy_more).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.ly_camera).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.ry_child_function).visibility = View.GONE
                findViewById<TextView>(R.id.tv_card_back).visibility = View.GONE
                findViewById<TextView>(R.id.album_button).visibility = View.VISIBLE
                findViewById<TextView>(R.id.album_button_one).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.layout_card_market).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ry_bottom_function).setBackgroundColor(resources.getColor(2131034186))
                if (isAgain != 1) {
                    maxPhotoCount = 20
                    // Every other type hides the selector in both cases. When isAgain is not 1,
                    // the selection stays as resetPhotos left it, which is single mode.
                    findViewById<LinearLayout>(R.id.rg_single_more).visibility = View.GONE
                } else {
                    maxPhotoCount = selectorNumber
                    findViewById<LinearLayout>(R.id.rg_single_more).visibility = View.GONE
                    findViewById<TextView>(R.id.rb_take_single).isSelected = true
                    findViewById<RadioButton>(R.id.rb_take_more).isSelected = false
                }
            }
        }
    }

    private fun setCaptureModeUi(mode: Int) {
        // Mode 1 styles single as active; any other value styles multi as active, swapping the
        // same colour and background pair between the two buttons.
        if (mode == 1) {
            findViewById<TextView>(R.id.rb_take_single).isSelected = true
            findViewById<RadioButton>(R.id.rb_take_more).isSelected = false
            findViewById<TextView>(R.id.rb_take_single).setTextColor(resources.getColor(2131034159))
            findViewById<TextView>(R.id.rb_take_single).setBackgroundResource(2131165410)
            findViewById<RadioButton>(R.id.rb_take_more).setTextColor(resources.getColor(2131034186))
            findViewById<RadioButton>(R.id.rb_take_more).setBackgroundResource(2131034365)
        } else {
            findViewById<RadioButton>(R.id.rb_take_more).isSelected = true
            findViewById<TextView>(R.id.rb_take_single).isSelected = false
            findViewById<RadioButton>(R.id.rb_take_more).setTextColor(resources.getColor(2131034159))
            findViewById<RadioButton>(R.id.rb_take_more).setBackgroundResource(2131165410)
            findViewById<TextView>(R.id.rb_take_single).setTextColor(resources.getColor(2131034186))
            findViewById<TextView>(R.id.rb_take_single).setBackgroundResource(2131034365)
        }
    }

    private fun onBackClick(view: View) {
        // Shares the confirmation path of the system back key.
        switchCaptureMode(4)
    }

    // The flash toggles only between OFF and ON; the icon follows through LightIconObserver.
    private fun onFlashClick(view: View) {
        runWhenActiveAlt(this, FlashToggleAction(this))
    }

    private fun onGridClick(view: View) {
        runWhenActiveAlt(this, ToggleGridAction(this))
    }

    /**
     * Both mode buttons go through the capture actions rather than calling switchCaptureMode here.
     */
    private fun onSingleModeClick(view: View) {
        runWhenActiveAlt(this, ShootModeOneAction(this))
    }

    private fun onMoreModeClick(view: View) {
        runWhenActiveAlt(this, ShootModeTwoAction(this))
    }

    private fun initIntentData() {
        // Single mode is the starting selection before any intent data is read.
        findViewById<TextView>(R.id.rb_take_single).isSelected = true
        findViewById<RadioButton>(R.id.rb_take_more).isSelected = false
        val intent = getIntent()
        intent?.let {
            contentType = it.getIntExtra("contentType", 0)
            isAgain = it.getIntExtra("isagin", 0)
            selectorNumber = it.getIntExtra("isSelectorqNumber", 0)
            if (isAgain != 0) {
                // A card type from the intent is kept only on a retake; in the normal flow it
                // comes from the cardTypes observer.
                cardType = it.getStringExtra("cardType")
            }
        }

        cameraExecutor = Executors.newSingleThreadExecutor()
        // With a null handler the listener is called on the main thread's looper.
        getDisplayManager().registerDisplayListener(displayListener, null)

        // This assignment runs the delegate even though the value does not change, which sets the
        // mirror field and the icon before any camera exists.
        flashMode = ImageCapture.FLASH_MODE_OFF
        findViewById<PreviewView>(R.id.camera_view).post { captureDisplayId() }

        // For example, isagin 1 with isSelectorqNumber 3 limits the batch to 3 photos.
        if (isAgain != 0) {
            maxPhotoCount = selectorNumber
        }
        if (contentType == 0) {
            findViewById<LinearLayout>(R.id.rg_single_more).visibility = View.VISIBLE
        }
        // Without permission the camera stays off until the take-photo tap or the 799 result
        // requests permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        }
    }

    // The function strip: label i is content type i; in a retake it is the one current type.
    override fun initData() {
        // Each new list of labels rebuilds the strip from scratch, so the click handlers always
        // match the current labels.
        viewModel.labels.observe(this) { labels ->
            val strip = findViewById<LinearLayout>(R.id.ly_function)
            strip.removeAllViews()
            labels.forEachIndexed { i, label ->
                strip.addView(TextView(this).apply {
                    text = label
                    gravity = Gravity.CENTER
                    setPadding(36, 0, 36, 0)
                    setTextColor(Color.WHITE)
                    setOnClickListener { switchCaptureMode(0, if (isAgain == 0) i else contentType) }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
            }
        }
        viewModel.cardTypes.observe(this) { types ->
            cardType = types.firstOrNull { it.selected }?.name ?: cardType
            // A new adapter is set on each emission, and a tap in it overwrites cardType directly.
            findViewById<RecyclerView>(R.id.ry_child_function).adapter = CardTypeAdapter(types) { cardType = it }
        }
    }

    override fun initListener() {}

    // The capture/ actions reach the camera's state through these.
    companion object {
        fun getIsAgain(activity: ComicCameraActivity): Int = activity.isAgain
        fun getSelectorNumber(activity: ComicCameraActivity): Int = activity.selectorNumber
        fun getContentType(activity: ComicCameraActivity): Int = activity.contentType
        fun getCardType(activity: ComicCameraActivity): String? = activity.cardType
        fun onCameraPermissionResult(activity: ComicCameraActivity) = activity.startCamera()
        /**
         * Reads through the delegate, which returns the last value assigned.
         */
        fun readFlashMode(activity: ComicCameraActivity): Int = activity.flashMode
        /**
         * Goes through the delegate, so the bound capture, the mirror field and the icon all
         * change together.
         */
        fun setFlashModeOf(activity: ComicCameraActivity, mode: Int) { activity.flashMode = mode }
        fun getImageCapture(activity: ComicCameraActivity): ImageCapture? = activity.imageCapture
        fun resetCamera(activity: ComicCameraActivity) = activity.resetPhotos(true)
        /**
         * Writes only the mirror field; the bound capture and the icon keep their flash mode.
         */
        fun setFlashModeValue(activity: ComicCameraActivity, value: Int) { activity.flashModeValue = value }
        fun setContentType(activity: ComicCameraActivity, type: Int) { activity.contentType = type }
        fun updateUiForModeOf(activity: ComicCameraActivity, type: Int) = activity.updateUiForType(type)
        fun refreshPreview(activity: ComicCameraActivity) = activity.updatePreviewAfterLoad()
        /**
         * Goes through switchCaptureMode, so the confirmation dialog still applies while photos
         * exist.
         */
        fun setShootMode(activity: ComicCameraActivity, mode: Int) = activity.switchCaptureMode(mode)
    }
}
