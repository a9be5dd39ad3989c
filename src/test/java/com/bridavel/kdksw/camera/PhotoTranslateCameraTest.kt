/*
 * Tests the photo-translation CameraActivity with no cameras registered: the grid and flash
 * toggles, the language picker, the shutter and the album. Both the shutter and album paths must
 * start ImageTranslateActivity for request 998, with extras carrying the photo path, language
 * codes and labels. The shutter's saved callback is built by reflection because no frame ever
 * arrives. Album and translation results are fed back with receiveResult.
 */
package com.bridavel.kdksw.camera

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.camera.core.ImageCapture
import com.photo.bean.Photo
import com.welbeno.camera2.PhotoAlbumActivity
import com.yn.magnifier.leying.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoTranslateCameraTest {
    /**
     * Set up fresh for each test, with no permission granted until a test grants one.
     */
    private val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()

    private fun click(id: Int, root: View = camera.window.decorView) {
        root.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The resource id the ImageView's drawable was created from, compared with raw ids in the
     * tests below.
     */
    private fun icon(id: Int) = shadowOf(camera.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Pops the next activity started for a result and fails unless it targets
     * ImageTranslateActivity with request code 998.
     */
    private fun translation() = shadowOf(camera).nextStartedActivityForResult.also {
        assertEquals(ImageTranslateActivity::class.java.name, it.intent.component!!.className)
        assertEquals(998, it.requestCode)
    }

    @Test
    fun gridAndFlashSwitchWithTheirIcons() {
        val grid = camera.findViewById<View>(R.id.gridview)
        assertEquals(View.GONE, grid.visibility)
        // Flash and grid each toggle between two icons, and the grid view is VISIBLE only while
        // the grid toggle is on.
        assertEquals(2131492885, icon(R.id.iv_cameta_light))
        click(R.id.iv_cameta_gril)
        assertEquals(View.VISIBLE to 2131492882, grid.visibility to icon(R.id.iv_cameta_gril))
        click(R.id.iv_cameta_gril)
        assertEquals(View.GONE to 2131492883, grid.visibility to icon(R.id.iv_cameta_gril))
        click(R.id.iv_cameta_light)
        assertEquals(2131492884, icon(R.id.iv_cameta_light))
        click(R.id.iv_cameta_light)
        assertEquals(2131492885, icon(R.id.iv_cameta_light))
    }

    @Test
    fun pickedLanguagesLabelTheScreenAndGoWithTheShot() {
        click(R.id.ly_translation)
        val picker = camera.supportFragmentManager.fragments.filterIsInstance<LanguagePicker>().single().requireView()
        fun choose(group: Int, code: String) =
            picker.findViewById<RadioGroup>(group).findViewWithTag<RadioButton>(code).performClick()
        choose(R.id.rg_from, "jp")
        choose(R.id.rg_to, "zh")
        click(R.id.tv_language_confirm, picker)
        assertEquals("日语" to "中文", camera.findViewById<TextView>(R.id.tv_form).text to camera.findViewById<TextView>(R.id.tv_to).text)

        // The shutter: no frame arrives without a camera, so the capture's saved-callback gets a real file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.take_photo_button)
        val shot = File(camera.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "1.png").apply { writeBytes(byteArrayOf(1)) }
        // Instantiates the anonymous callback that capturePhoto creates, passing the activity and
        // the target file; onImageSaved then forwards that file's path even though the saved Uri
        // is null.
        val saved = Class.forName("com.bridavel.kdksw.camera.CameraActivity\$capturePhoto\$1")
            .declaredConstructors[0].apply { isAccessible = true }.newInstance(camera, shot) as ImageCapture.OnImageSavedCallback
        saved.onImageSaved(ImageCapture.OutputFileResults(null))
        shadowOf(Looper.getMainLooper()).idle()
        val extras = translation().intent
        assertEquals(listOf(shot.path, "jp", "zh", "日语", "中文"),
            listOf("photos", "from", "to", "fromTxt", "toTxt").map { extras.getStringExtra(it) })
    }

    @Test
    fun shutterBeforeTheCameraIsReadyDoesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The provider has not answered yet, so there is no capture use case.
        CameraActivity::class.java.getDeclaredField("imageCapture").apply { isAccessible = true }.set(camera, null)
        // With no capture use case, the shutter click must start no activity.
        click(R.id.take_photo_button)
        assertNull(shadowOf(camera).nextStartedActivity)
    }

    @Test
    fun albumPickOfOneImageIsTranslatedAndASaveClosesTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(R.id.album_button)
        val album = shadowOf(camera).nextStartedActivityForResult
        // The album opens for request 700 with contentType 6.
        assertEquals(PhotoAlbumActivity::class.java.name to 700, album.intent.component!!.className to album.requestCode)
        assertEquals(6, album.intent.getIntExtra("contentType", 0)) // single-image pick

        // Result code 701 with a Photo holding one path sends that path on, with the default
        // auto-to-en pair.
        shadowOf(camera).receiveResult(album.intent, 701, Intent().putExtra("photos", Photo(mutableListOf("/sdcard/a.jpg"))))
        val translate = translation()
        assertEquals(listOf("/sdcard/a.jpg", "auto", "en"), listOf("photos", "from", "to").map { translate.intent.getStringExtra(it) })

        // A 996 result from translation, the code its save sets, closes the camera as well.
        shadowOf(camera).receiveResult(translate.intent, 996, null)
        assertTrue(camera.isFinishing)
    }
}
