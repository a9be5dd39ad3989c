/*
 * Exercises the watermark CameraActivity under Robolectric. Tests register shadow cameras where
 * CameraX must bind, open the activity with or without the camera permission, and click its
 * controls. They then check visibility, mode fields, preview box sizes, logged burst shots, mark
 * placement and saved pixels. A finished capture is simulated by writing a PNG to the cache dir
 * and passing its Uri to the activity's imageSaved callback, so the after-save path runs without a
 * real frame. The main looper is advanced by hand, including virtual seconds for timed work, and
 * CameraX's provider is shut down after each test.
 */
package com.bridavel.kdksw.camdkl

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.impl.ImageOutputConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.recyclerview.widget.RecyclerView
import app.ui.popup.LocationDialog
import app.utils.location.ConfigStore
import app.utils.location.LocationHelper
import com.yn.magnifier.leying.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WatermarkCameraTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun shutDownCameraX() {
        // ProcessCameraProvider is process-wide, so without this a camera bound in one test would
        // carry into the next; get throws if shutdown takes over ten seconds.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
    }

    /**
     * The default of zero runs only what is due now; a positive count also moves the looper clock,
     * firing delayed posts such as burst timers.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    /**
     * CameraX binds on its own threads, so the check is polled: up to 200 rounds of idling plus a
     * 50 ms sleep, about ten seconds, before the test fails.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(200) {
            idle()
            if (check()) return
            Thread.sleep(50)
        }
        fail("condition not met")
    }

    /** A back and a front camera for CameraX on Robolectric's camera service. */
    private fun addCameras() {
        val manager = app.getSystemService(CameraManager::class.java)
        // Id 0 faces back and id 1 faces front, which the switch test flips between.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            // Gives each camera a 90-degree sensor, a LIMITED hardware level, the
            // backward-compatible capability and one 320x240 size per listed format.
            Shadow.extract<ShadowCameraCharacteristics>(chars).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                // HAL formats: 0x21 BLOB (JPEG), 0x22 implementation-defined (preview), 0x23 YUV.
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(0x21, Size(320, 240)).addOutputSize(0x22, Size(320, 240))
                    .addOutputSize(0x23, Size(320, 240)).build())
            }
            // Registered with the shadow CameraManager so that CameraX's camera enumeration finds
            // both ids.
            shadowOf(manager).addCamera(id, chars)
        }
    }

    /** Opens the camera with the Intent MainActivity's middle button builds (startActivity<CameraActivity>()). */
    private fun open(granted: Boolean = true): CameraActivity {
        // Without the grant the activity is expected to request CAMERA and keep the preview
        // INVISIBLE, as the permission tests check.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The burst control checks all-files access first (Android 11+); Robolectric grants it once storage exists.
        ShadowEnvironment.addExternalDir("sdcard")
        // setup runs create, start, resume and visible; the idle that follows drains whatever the
        // activity posted during those steps.
        val activity = Robolectric.buildActivity(CameraActivity::class.java, Intent(app, CameraActivity::class.java)).setup().get()
        idle()
        return activity
    }

    private fun CameraActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun CameraActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /** Follows a finished capture: CameraX's saved-image callback with a real photo file. */
    private fun CameraActivity.saved(photo: Bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), wait: Long = 1): Uri {
        // The looper clock moves at least a second between saves in these tests, so uptimeMillis
        // gives each shot its own file name.
        val file = File(app.cacheDir, "shot${SystemClock.uptimeMillis()}.png")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.fromFile(file)
        // Calls the activity's callback directly with the file Uri, so mark drawing, jigsaw
        // filling, the toast and the thumbnail all run on this file.
        imageSaved.onImageSaved(ImageCapture.OutputFileResults(uri))
        // The default of one second lets delayed post-save work run;
        // afterASaveTheToastShowsAndThenThePhoto passes zero to look before it.
        idle(wait)
        return uri
    }

    /**
     * With no camera bound, each burst shot only logs under WatermarkCamera, so counting these
     * messages counts the shots fired.
     */
    private fun shots() = ShadowLog.getLogsForTag("WatermarkCamera").count { it.msg.startsWith("no camera bound, shot") }

    @Test
    fun opensWithThePreviewBoundAndSwitchesCamera() {
        addCameras()
        val camera = open()
        // Binding finishes off the main thread, so the test waits until the activity holds a
        // Camera before reading lens facing.
        waitFor { camera.camera != null }
        assertEquals(View.VISIBLE, camera.visibility(R.id.home_camera_previewView))
        assertEquals(CameraSelector.LENS_FACING_BACK, camera.camera!!.cameraInfo.lensFacing)
        // Two switches return to the back lens, so the control toggles between the two registered
        // cameras.
        camera.click(R.id.home_camera_switch)
        assertEquals(CameraSelector.LENS_FACING_FRONT, camera.camera!!.cameraInfo.lensFacing)
        camera.click(R.id.home_camera_switch)
        assertEquals(CameraSelector.LENS_FACING_BACK, camera.camera!!.cameraInfo.lensFacing)
    }

    @Test
    fun withoutCameraPermissionItIsAskedForAndThePreviewStartsOnceGranted() {
        val camera = open(granted = false)
        // No cameras are added here; the preview stays INVISIBLE until the grant and becomes
        // VISIBLE once the result is delivered.
        assertEquals(View.INVISIBLE, camera.visibility(R.id.home_camera_previewView))
        val request = shadowOf(camera).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The shadow does not deliver the result itself, so the test calls the callback with
        // PERMISSION_GRANTED (0) for the one requested permission.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        idle()
        assertEquals(View.VISIBLE, camera.visibility(R.id.home_camera_previewView))
    }

    @Test
    fun afterADenialJigsawRatioAndSwitchChangeNothing() {
        val camera = open(granted = false)
        val request = shadowOf(camera).lastRequestedPermission
        // -1 is PERMISSION_DENIED; after it, the jigsaw, ratio and switch clicks must leave jigsaw
        // off, the ratio at 3:4 and the lens at back.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        idle()
        camera.click(R.id.home_camera_image_jigsaw)
        camera.click(R.id.home_camera_image_proportion)
        camera.click(R.id.home_camera_switch)
        assertFalse(camera.isJigsaw())
        assertEquals("3:4", camera.findViewById<TextView>(R.id.home_camera_image_proportion).text)
        assertEquals(CameraSelector.LENS_FACING_BACK, camera.lensFacing)
        assertEquals(View.INVISIBLE, camera.visibility(R.id.home_camera_previewView))
    }

    @Test
    fun burstCyclesOneFiveTenShotsAndACaptureTakesThemASecondApart() {
        val camera = open()
        // Each triple is the mode after one more click, the tip text and the resource id of the
        // top compound drawable; in this order the cycle goes 1, 5, 10, then back to 1.
        val steps = listOf(Triple(5, "5张连拍模式", 2131492920), Triple(10, "10张连拍模式", 2131492919), Triple(1, "", 2131492918))
        for ((mode, tip, icon) in steps) {
            camera.click(R.id.home_camera_image_continuous)
            assertEquals(mode, camera.cameraMode)
            assertEquals(tip, camera.findViewById<TextView>(R.id.home_camera_tip_continuous_model).text.toString())
            val drawn = camera.findViewById<TextView>(R.id.home_camera_image_continuous).compoundDrawables[1]
            assertEquals(icon, shadowOf(drawn).createdFromResId)
            // In burst modes the tip shows and the watermark, location and mark views are GONE; in
            // single-shot mode it is the reverse.
            val burst = mode != 1
            assertEquals(if (burst) View.VISIBLE else View.GONE, camera.visibility(R.id.home_camera_tip_continuous))
            for (id in listOf(R.id.ll_shuiyin, R.id.ll_weizhi, R.id.home_camera_mark)) {
                assertEquals(if (burst) View.GONE else View.VISIBLE, camera.visibility(id))
            }
        }
        // The loop ends in mode 1, so one more click selects five shots.
        camera.click(R.id.home_camera_image_continuous)
        // The first shot is not immediate: zero right after the tap, then one per virtual second,
        // and twelve seconds in the count stops at five, the mode's length.
        camera.click(R.id.home_camera_take)
        assertEquals(0, shots())
        idle(1)
        assertEquals(1, shots())
        idle(1)
        assertEquals(2, shots())
        idle(10)
        assertEquals(5, shots())
    }

    @Test
    fun jigsawShowsItsControlsAndPutsTheSavedPhotoInTheCurrentLayoutsCell() {
        val camera = open()
        camera.click(R.id.home_camera_image_jigsaw)
        // Jigsaw forces single-shot mode and swaps the burst, watermark, location and mark
        // controls for the layout button, the return button and the grid.
        assertTrue(camera.isJigsaw())
        assertEquals(1, camera.cameraMode)
        for (id in listOf(R.id.home_camera_image_palaces, R.id.home_camera_jigsaw_return, R.id.home_camera_jigsaw)) {
            assertEquals(View.VISIBLE, camera.visibility(id))
        }
        for (id in listOf(R.id.home_camera_image_continuous, R.id.ll_shuiyin, R.id.ll_weizhi, R.id.home_camera_mark)) {
            assertEquals(View.GONE, camera.visibility(id))
        }
        camera.saved()
        // Cells are found inside jigsawView by raw resource id; the first save fills cell1's
        // ImageView in the starting layout.
        val cell1 = camera.jigsawView!!.findViewById<LinearLayout>(2131231500)
        assertTrue((cell1.getChildAt(0) as ImageView).drawable != null)
        // The palaces button sets jigsawLayout to 2, and the next save lands in a cell of that
        // layout.
        camera.click(R.id.home_camera_image_palaces)
        assertEquals(2, camera.jigsawLayout)
        camera.saved()
        assertTrue((camera.jigsawView!!.findViewById<LinearLayout>(2131231515).getChildAt(0) as ImageView).drawable != null)

        camera.click(R.id.home_camera_jigsaw_return)
        assertFalse(camera.isJigsaw())
        // Leaving jigsaw clears jigsawView and brings back the normal-mode controls.
        assertNull(camera.jigsawView)
        assertEquals(View.GONE, camera.visibility(R.id.home_camera_image_palaces))
        assertEquals(View.VISIBLE, camera.visibility(R.id.ll_shuiyin))
        // Back in normal mode the burst control works again.
        camera.click(R.id.home_camera_image_continuous)
        assertEquals(5, camera.cameraMode)
    }

    @Test
    fun ratioCyclesAndThePreviewAndTheCaptureTakeEachSize() {
        addCameras()
        val camera = open()
        waitFor { camera.camera != null }
        val width = camera.previewWidth
        // Expected heights in click order after the default 3:4: square, then 16/9 and 4/3 of the
        // width truncated (for width 320 that is 568 and 426), and full takes the preview height.
        val sizes = listOf("1:1" to width, "9:16" to (16f / 9f * width).toInt(), "full" to camera.previewHeight, "3:4" to (4f / 3f * width).toInt())
        for ((label, height) in sizes) {
            camera.click(R.id.home_camera_image_proportion)
            assertEquals(label, camera.findViewById<TextView>(R.id.home_camera_image_proportion).text)
            val params = camera.findViewById<View>(R.id.home_camera_preview_box).layoutParams
            assertEquals(width to height, params.width to params.height)
            // imageCapture is private, so reflection reads it; for each ratio the capture's target
            // resolution must equal the preview box size.
            val capture = CameraActivity::class.java.getDeclaredField("imageCapture").apply { isAccessible = true }.get(camera) as ImageCapture
            assertEquals(Size(width, height), (capture.currentConfig as ImageOutputConfig).getTargetResolution(null))
        }
    }

    /** Opens the watermark sheet and picks the template at [position]. */
    private fun CameraActivity.pick(position: Int) {
        click(R.id.ll_shuiyin)
        // The grid is measured and laid out by hand at 600 px wide so the RecyclerView creates
        // view holders; without that, findViewHolderForAdapterPosition returns null and the !!
        // throws.
        val grid = tagPicker!!.findViewById<RecyclerView>(R.id.recycler_view)!!
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        grid.layout(0, 0, 600, grid.measuredHeight)
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /**
     * Builds a single-pointer event with zero times and meta state and sends it straight to the
     * view's touch handling.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))

    @Test
    fun pickedWatermarkSitsOnThePreviewDragsWithinItAndClears() {
        val camera = open()
        camera.pick(2)
        val sheet = camera.tagPicker!!
        // The sheet lists 15 templates and closes itself once one is picked.
        assertEquals(15, sheet.adapter!!.itemCount)
        assertFalse(sheet.isShowing)
        val marks = camera.findViewById<FrameLayout>(R.id.home_camera_mark)
        val mark = marks.getChildAt(0)
        assertEquals("新年好柿", mark.findViewById<TextView>(R.id.tv_item_tag_name).text)
        assertEquals("我在这里", mark.findViewById<TextView>(R.id.tv_item_region_name).text)

        // A move from (10,10) to (40,30) drags by 30 and 20, so the mark ends at left 30, top 20
        // from its starting corner.
        touch(mark, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(mark, MotionEvent.ACTION_MOVE, 40f, 30f)
        assertEquals(30 to 20, camera.markMode!!.left to camera.markMode!!.top)
        // A move far past the container clamps the margins to the container size minus the mark's
        // measured size, keeping the mark fully inside.
        touch(mark, MotionEvent.ACTION_MOVE, 5000f, 5000f)
        val params = mark.layoutParams as FrameLayout.LayoutParams
        assertEquals(marks.width - mark.measuredWidth to marks.height - mark.measuredHeight, params.leftMargin to params.topMargin)

        camera.click(R.id.ll_shuiyin)
        // iv_off removes every mark and clears markMode but leaves the sheet open; only
        // iv_off_down closes it.
        sheet.findViewById<View>(R.id.iv_off)!!.performClick()
        assertEquals(0, marks.childCount)
        assertNull(camera.markMode)
        assertTrue(sheet.isShowing)
        sheet.findViewById<View>(R.id.iv_off_down)!!.performClick()
        idle()
        assertFalse(sheet.isShowing)
    }

    /**
     * NATIVE graphics makes Robolectric draw real pixels, so the saved photo can be checked pixel
     * by pixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aShotCarriesTheShownMarkAtItsPlaceScaledToThePhoto() {
        val camera = open()
        val box = camera.findViewById<View>(R.id.home_camera_preview_box)
        // The photo is twice the preview box on each side, so preview coordinates map to photo
        // pixels by a factor of 2.
        val white = Bitmap.createBitmap(box.width * 2, box.height * 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val taken = ByteArrayOutputStream().also { white.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // With no mark shown, the saved file stays byte for byte as written.
        assertArrayEquals(taken, File(camera.saved(white).path!!).readBytes())

        camera.pick(2)
        val mark = camera.findViewById<FrameLayout>(R.id.home_camera_mark).getChildAt(0)
        touch(mark, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(mark, MotionEvent.ACTION_MOVE, 40f, 30f)
        val (left, top) = camera.markMode!!.left to camera.markMode!!.top
        val photo = BitmapFactory.decodeFile(camera.saved(white).path)
        // Four preview pixels inside the mark's corner, doubled, must carry colour 0xFFFB8C00,
        // while two photo pixels above and left of it stay white; with left 30 and top 20 that
        // checks (68,48) and (58,38).
        assertEquals(0xFFFB8C00.toInt(), photo.getPixel(2 * (left + 4), 2 * (top + 4)))
        assertEquals(Color.WHITE, photo.getPixel(2 * left - 2, 2 * top - 2))
    }

    @Test
    fun locationExplainsWithoutAMarkAndRefreshesThePlaceWithOne() {
        val camera = open()
        camera.click(R.id.ll_weizhi)
        // With no mark, the location button opens a LocationDialog, and its cancel button
        // dismisses it.
        val dialog = ShadowDialog.getLatestDialog() as LocationDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.bt_cancle).performClick()
        assertFalse(dialog.isShowing)

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // GPS is enabled with a current last-known fix, and the geocoder is given one address for
        // LocationHelper to resolve.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.23
            longitude = 121.47
            time = System.currentTimeMillis()
        })
        shadowOf(LocationHelper.instance.mLocationClient.geocoder).setFromLocation(listOf(Address(Locale.CHINA).apply {
            locality = "上海市"
            featureName = "人民广场"
            postalCode = "200001"
        }))
        // Picking template 0 puts a mark on screen, so the location button now requests location
        // permissions instead of opening the dialog.
        camera.pick(0)
        camera.click(R.id.ll_weizhi)
        val request = shadowOf(camera).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // A zero-filled IntArray reports every requested permission as granted.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // The place is resolved off the main thread, so the test polls until locality plus feature
        // name is stored; the mark's region label must then show the same text.
        waitFor { ConfigStore.getStringOrNull("location_city_aoiname") != null }
        assertEquals("上海市人民广场", ConfigStore.getStringOrNull("location_city_aoiname"))
        val mark = camera.findViewById<FrameLayout>(R.id.home_camera_mark).getChildAt(0)
        assertEquals("上海市人民广场", mark.findViewById<TextView>(R.id.tv_item_region_name).text)
    }

    @Test
    fun afterASaveTheToastShowsAndThenThePhoto() {
        val camera = open()
        // With wait 0 the delayed work is still pending: the toast and savedImageUri are already
        // set, but the thumbnail gets its drawable only one second later.
        val uri = camera.saved(wait = 0)
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        assertEquals(uri, camera.savedImageUri)
        assertNull(camera.findViewById<ImageView>(2131230980).drawable)
        idle(1)
        assertNotNull(camera.findViewById<ImageView>(2131230980).drawable)
    }
}
