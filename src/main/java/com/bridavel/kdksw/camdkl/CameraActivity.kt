/*
 * initView, called from BaseActivity2.onCreate, sizes the preview box to 4:3 of the screen width
 * and wires each control either to a local lambda or to an action object given this activity. It
 * starts CameraX only once camera permission is held. startCamera fetches the
 * ProcessCameraProvider asynchronously, and bindCamera binds a Preview and an ImageCapture to the
 * current lens, previewSize and cameraMode. Later changes go through applySettings, toggleCamera
 * or rebindCamera, each of which binds again. Each takeShot writes a JPEG into MediaStore;
 * imageSaved then draws the visible mark onto it and launches saveSuccessAction. showMark builds
 * the mark from markMode and the place stored in ConfigStore, which refreshPlace updates.
 */
package com.bridavel.kdksw.camdkl

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import app.cookies.util.CAMERA_PERMISSIONS
import app.cookies.util.checkPermission
import app.cookies.util.rotateBitmap
import app.utils.location.ConfigStore
import app.utils.location.LocationHelper
import com.app.ui.base.BaseActivity2
import com.common.model.MarkMode
import com.data.bean.LocationInfo
import com.ellevel.ui.camera.CameraStartAction
import com.ellevel.ui.camera.DragTouchListener
import com.ellevel.ui.camera.MarkAction
import com.ellevel.ui.camera.ProportionAction
import com.ellevel.ui.camera.ShowPickerAction
import com.syderia.app.camera.dialog.TagPickerDialog
import com.yn.magnifier.leying.R
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** The camdkl actions name the watermark camera so. */
typealias LSOJDSTA = CameraActivity

/**
 * The watermark camera (MainActivity's middle button, HomeFragment's iv_jz): a CameraX preview with
 * burst (1, 5 or 10 shots a capture), jigsaw layouts, preview ratios, a draggable watermark from
 * TagPickerDialog and the place name the watermarks show. The members keep the names the actions
 * call them by.
 */
class CameraActivity : BaseActivity2() {

    /** Shots per capture: 1, or 5 / 10 in burst mode. */
    @get:JvmName("cameraModeValue")
    @set:JvmName("cameraModeValue")
    var cameraMode = 1
    /**
     * showJigsaw turns this flag into jigsawLayout, forcing at least layout 1 when on and 0 when
     * off.
     */
    private var jigsaw = false

    /** 0 without jigsaw, else the jigsaw layout (1 to 6) shown in jigsawView. */
    var jigsawLayout = 0
        private set
    /**
     * The layout number currently inflated, so showJigsaw skips inflating again when nothing
     * changed.
     */
    private var jigsawShown = 0

    /**
     * Null whenever jigsawLayout is 0.
     */
    var jigsawView: View? = null
        private set
    /**
     * Set in imageSaved before the mark is drawn; a failed capture leaves the previous value.
     */
    var savedImageUri: Uri? = null
        private set

    /** The watermark template on the preview; null for none. */
    var markMode: MarkMode? = null
    /**
     * Dismissed in onDestroy before super, so the dialog does not outlive the activity's window.
     */
    var tagPicker: TagPickerDialog? = null

    /**
     * Each value is height over width: for a 1080 px wide screen, 4:3 gives a 1440 px height and
     * 16:9 gives 1920.
     */
    val fourThreeRatio = 4f / 3f
    val sixteenNineRatio = 16f / 9f

    /** Preview width in px. */
    var previewWidth = 0
        /**
         * Set once in initView from the display metrics and not changed elsewhere in this class.
         */
        private set

    /** Preview height in px when it fills the screen. */
    var previewHeight = 0
        private set

    /** The preview size applied now, and the one ProportionAction asks for. */
    lateinit var previewSize: Size
        private set
    /**
     * Only a request: applyTargetSize copies it into previewSize, and applySettings then resizes
     * the box and binds again at that size.
     */
    lateinit var targetSize: Size

    /**
     * Starts on the back lens; toggleCamera flips it, and bindCamera reads it.
     */
    var lensFacing = CameraSelector.LENS_FACING_BACK
        private set
    /**
     * Null until bound and whenever binding fails.
     */
    var camera: Camera? = null
        private set
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set only when binding succeeded, so takeShot does nothing without a bound camera.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Mutable cells shared with DragTouchListener, so it always reads the mark container's latest
     * size without being recreated.
     */
    private val markWidth = Ref.IntRef()
    private val markHeight = Ref.IntRef()

    override fun getLayoutId(): Int = R.layout.activity_watermark_camera

    /**
     * Runs inside onCreate after setContentView, so each findViewById here finds the layout's
     * views.
     */
    override fun initView(savedInstanceState: Bundle?) {
        previewWidth = resources.displayMetrics.widthPixels
        previewHeight = resources.displayMetrics.heightPixels
        // Starts at 4:3 of the screen width; for example, 1080 px wide gives Size(1080, 1440).
        previewSize = Size(previewWidth, (fourThreeRatio * previewWidth).toInt())
        targetSize = previewSize
        onClick(R.id.home_camera_image_continuous, AlbumToggleAction(this))
        onClick(R.id.home_camera_image_jigsaw, PermissionCheckAction(this))
        onClick(R.id.home_camera_jigsaw_return, PermissionCheckAction(this))
        // Cycles 1 to 6 and back: 6 gives 6 % 6 + 1 = 1, and 0 gives 1. showJigsaw still resets it
        // to 0 when jigsaw is off.
        onClick(R.id.home_camera_image_palaces) { jigsawLayout = jigsawLayout % JIGSAW_LAYOUTS.size + 1; showJigsaw() }
        onClick(R.id.home_camera_image_proportion, ProportionAction(this))
        onClick(R.id.home_camera_switch, CameraStartAction(this))
        onClick(R.id.ll_shuiyin, ShowPickerAction(this))
        onClick(R.id.ll_weizhi, MarkAction(this))
        // The capture runs in a coroutine tied to the activity's lifecycle, so it is cancelled
        // when the activity is destroyed.
        onClick(R.id.home_camera_take) { lifecycleScope.launch { countdownFinishAction() } }
        // Copies the mark container's size into the shared cells on every layout pass.
        findViewById<View>(R.id.home_camera_mark).addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            markWidth.element = right - left
            markHeight.element = bottom - top
        }
        showPreviewSize()
        // With permission already granted the camera starts at once. Otherwise updateState hides
        // the preview and asks for permission, passing startCamera as the block to run.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            updateState(0, true)
        }
    }

    /**
     * Wraps a () -> Unit lambda or action object in a click listener on the view with this id.
     */
    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    override fun onDestroy() {
        tagPicker?.dismiss()
        super.onDestroy()
    }

    fun getCameraMode() = cameraMode

    fun setCameraMode(mode: Int) {
        cameraMode = mode
    }

    fun isJigsaw() = jigsaw

    fun setJigsaw(on: Boolean) {
        jigsaw = on
    }

    fun setScreenOrientation(orientation: Int) {
        requestedOrientation = orientation
    }

    /** State 0: no camera permission; the preview stays hidden and, when asked, the permission is requested. */
    fun updateState(state: Int, request: Boolean) {
        // Invisible rather than gone, so the preview keeps its space in the layout.
        findViewById<View>(R.id.home_camera_previewView).visibility = if (state == 0) View.INVISIBLE else View.VISIBLE
        // Kind 2 is the camera kind of the permission dialogs.
        if (request) checkPermission(CAMERA_PERMISSIONS, 2, "isCamera") { startCamera() }
    }

    private fun startCamera() {
        // Shows the preview before the provider is ready.
        updateState(1, false)
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main thread. A failed provider leaves cameraProvider null, and
        // bindCamera then returns at once.
        future.addListener({
            cameraProvider = try {
                future.get()
            } catch (e: Exception) {
                Log.e(TAG, "no camera provider", e)
                null
            }
            bindCamera()
        }, ContextCompat.getMainExecutor(this))
    }

    /** Binds preview and capture (at the preview size applied) to the chosen lens; a burst captures for latency. */
    private fun bindCamera() {
        val provider = cameraProvider ?: return
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(findViewById<PreviewView>(R.id.home_camera_previewView).surfaceProvider)
        // Burst counts (5 or 10) favour shot speed; a single shot keeps maximum quality.
        val capture = ImageCapture.Builder().setCaptureMode(
            if (cameraMode > 1) ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY else ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY
        ).setTargetResolution(previewSize).build()
        // Clears the previous binding so the new preview and capture replace it.
        provider.unbindAll()
        camera = try {
            provider.bindToLifecycle(this, CameraSelector.Builder().requireLensFacing(lensFacing).build(), preview, capture)
        } catch (e: Exception) {
            Log.e(TAG, "camera not bound", e)
            null
        }
        // The capture use case is kept only if binding succeeded.
        imageCapture = if (camera == null) null else capture
    }

    fun rebindCamera() {
        // Unbinds, then bindCamera unbinds again and binds with the current settings.
        cameraProvider?.unbindAll()
        bindCamera()
    }

    /** Switches between the back and the front camera. */
    fun toggleCamera() {
        // bindCamera rebuilds both use cases for the new lens.
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
        bindCamera()
    }

    /** Applies the preview size, the jigsaw layout and the capture mode. */
    fun applySettings() {
        // Resizes the box, updates the jigsaw, then binds again so capture uses the new size and
        // mode.
        showPreviewSize()
        showJigsaw()
        bindCamera()
    }

    fun applyTargetSize() {
        // Takes effect only when a later applySettings or another bind uses it.
        previewSize = targetSize
    }

    private fun showPreviewSize() {
        // The box's layout params are replaced whole, so the box gets only this width and height.
        findViewById<View>(R.id.home_camera_preview_box).layoutParams =
            FrameLayout.LayoutParams(previewSize.width, previewSize.height)
    }

    private fun showJigsaw() {
        // Off forces 0; on lifts 0 to 1 and keeps any layout already chosen.
        jigsawLayout = if (jigsaw) maxOf(jigsawLayout, 1) else 0
        if (jigsawLayout == jigsawShown) return
        jigsawShown = jigsawLayout
        val box = findViewById<FrameLayout>(R.id.home_camera_jigsaw)
        box.removeAllViews()
        // With attach set to true, inflate returns the box itself, so jigsawView is the box, not
        // the inflated child.
        jigsawView = if (jigsawLayout == 0) null else layoutInflater.inflate(JIGSAW_LAYOUTS[jigsawLayout - 1], box, true)
        box.visibility = if (jigsawLayout == 0) View.GONE else View.VISIBLE
    }

    /** Takes shot [index] of a capture into the album. */
    fun takeShot(index: Int) {
        // Without a bound camera it logs and returns Unit, so no shot is taken.
        val capture = imageCapture ?: return Unit.also { Log.w(TAG, "no camera bound, shot $index not taken") }
        val values = ContentValues().apply {
            // The time plus the index keeps names apart within a burst; index 3 gives
            // IMG_<millis>_3.jpg.
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}_$index.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // The RELATIVE_PATH column exists only from Android Q, so older versions use the
            // default folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + getString(R.string.app_name))
            }
        }
        val options = ImageCapture.OutputFileOptions.Builder(
            contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        ).build()
        // Callbacks arrive on the main thread, where drawMark and the view reads in it run.
        capture.takePicture(options, ContextCompat.getMainExecutor(this), imageSaved)
    }

    val imageSaved = object : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            savedImageUri = outputFileResults.savedUri
            // The mark is drawn synchronously first, so saveSuccessAction runs on a photo that
            // already has its mark.
            savedImageUri?.let { drawMark(it) }
            lifecycleScope.launch { saveSuccessAction() }
        }

        override fun onError(exception: ImageCaptureException) {
            Log.e(TAG, "photo not saved", exception)
        }
    }

    /** Draws the shown mark onto the saved photo (turned upright) where it sits on the preview box, scaled to the photo. */
    private fun drawMark(uri: Uri) {
        val marks = findViewById<FrameLayout>(R.id.home_camera_mark)
        val mark = marks.getChildAt(0)
        // Nothing is drawn when the mark container is hidden or empty.
        if (marks.visibility != View.VISIBLE || mark == null) return
        val box = findViewById<View>(R.id.home_camera_preview_box)
        // The EXIF rotation is read from one stream and the pixels are decoded from a second,
        // since each stream is read once.
        val degrees = contentResolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
        // A mutable bitmap is required for the Canvas below to draw on it.
        val options = BitmapFactory.Options().apply { inMutable = true }
        var photo = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return
        if (degrees != 0) photo = rotateBitmap(degrees, photo)!!
        val place = mark.layoutParams as ViewGroup.MarginLayoutParams
        Canvas(photo).apply {
            // Scales preview-box coordinates to photo pixels; a 1080×1440 box and a 3024×4032
            // photo give 2.8 on both axes. The mark's margins then place it where it sits on
            // screen.
            scale(photo.width / box.width.toFloat(), photo.height / box.height.toFloat())
            translate(place.leftMargin.toFloat(), place.topMargin.toFloat())
            mark.draw(this)
        }
        // The decoded MIME type keeps a PNG as PNG; anything else is written as JPEG at quality
        // 95.
        val format = if (options.outMimeType == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        // Mode "wt" truncates the stored image before the new bytes are written.
        contentResolver.openOutputStream(uri, "wt")?.use { photo.compress(format, 95, it) }
    }

    fun refreshDisplay() {
        // Builds a ModeRefreshDispatcher for this activity and invokes it at once.
        ModeRefreshDispatcher(this)()
    }

    /** Shows the photo in an image view, or fills a jigsaw cell with it. */
    fun showPhoto(uri: Uri?, view: View?) {
        if (uri == null || view == null) return
        // This first pass reads only the size, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val sample = BitmapFactory.Options().apply {
            inSampleSize = 1
            // Doubles while another halving would still leave at least 1024 px. A width of 4032
            // gives 2 and a decoded width of 2016; any width under 2048 keeps full size.
            while (bounds.outWidth / (inSampleSize * 2) >= 1024) inSampleSize *= 2
        }
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, sample) } ?: return
        // A view that is not an ImageView must be a ViewGroup, such as a jigsaw cell. Its children
        // are cleared and a centre-cropping ImageView fills it.
        val image = view as? ImageView ?: ImageView(this).also {
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            (view as ViewGroup).removeAllViews()
            view.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        image.setImageBitmap(bitmap)
    }

    /** Puts the chosen template's mark on the preview, where it can be dragged; none for no template. */
    fun showMark() {
        val marks = findViewById<FrameLayout>(R.id.home_camera_mark)
        // Cleared even when there is no template, so choosing none removes the mark.
        marks.removeAllViews()
        val mode = markMode ?: return
        // itemType counts from 1: type 1 uses item_watermark_1, and so on up to 15.
        val mark = layoutInflater.inflate(MARK_LAYOUTS[mode.itemType - 1], marks, false)
        mark.findViewById<TextView>(R.id.tv_item_tag_name).text = mode.title
        val place = ConfigStore.getStringOrNull("location_city_aoiname")
        // Safe-call because not every template has a region field; with no stored place it shows
        // 我在这里.
        mark.findViewById<TextView>(R.id.tv_item_region_name)?.text = if (place.isNullOrEmpty()) "我在这里" else place
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Starts at the template's stored offsets; DragTouchListener moves it from there.
        params.leftMargin = mode.left
        params.topMargin = mode.top
        marks.addView(mark, params)
        mark.setOnTouchListener(DragTouchListener(markWidth, markHeight, this))
    }

    /** Refreshes the place; the watermarks show it from "location_city_aoiname". */
    fun refreshPlace() {
        LocationHelper.instance.requestLocation(object : LocationHelper.LocationListener {
            override fun onResult(info: LocationInfo?) {
                // Only state 1 stores a place, as city followed by area name. Any other result
                // keeps the old value, but the picker and the mark still refresh.
                if (info?.state == 1) {
                    ConfigStore.put("location_city_aoiname", (info.city ?: "") + (info.aoiName ?: ""))
                }
                tagPicker?.refresh()
                showMark()
            }
        })
    }

    companion object {
        private const val TAG = "WatermarkCamera"
        /**
         * Indexed by layout number minus 1.
         */
        private val JIGSAW_LAYOUTS = intArrayOf(
            R.layout.layout_jigsaw_1, R.layout.layout_jigsaw_2, R.layout.layout_jigsaw_3,
            R.layout.layout_jigsaw_4, R.layout.layout_jigsaw_5, R.layout.layout_jigsaw_6
        )
        private val MARK_LAYOUTS = intArrayOf(
            R.layout.item_watermark_1, R.layout.item_watermark_2, R.layout.item_watermark_3,
            R.layout.item_watermark_4, R.layout.item_watermark_5, R.layout.item_watermark_6,
            R.layout.item_watermark_7, R.layout.item_watermark_8, R.layout.item_watermark_9,
            R.layout.item_watermark_10, R.layout.item_watermark_11, R.layout.item_watermark_12,
            R.layout.item_watermark_13, R.layout.item_watermark_14, R.layout.item_watermark_15
        )
    }
}
