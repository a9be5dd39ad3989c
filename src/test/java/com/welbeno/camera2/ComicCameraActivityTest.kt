/*
 * Robolectric tests for the scanning camera, mostly on content type 2. They run with ImageCapture
 * shadowed by ShadowImageCapture and a back camera added before each test. shoot taps the shutter,
 * waits for the outcome and reads the page counter as the page count, or 0 if it is not a number.
 * startedEditor takes the next for-result launch and checks that it is PhotoEditActivity with
 * request 998 carrying a Photo. The ProcessCameraProvider is shut down after each test, waiting up
 * to 5 seconds.
 */
package com.welbeno.camera2

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.recyclerview.widget.RecyclerView
import com.photo.bean.Photo
import com.yn.magnifier.leying.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImageCapture::class], instrumentedPackages = ["androidx.camera.core"])
class ComicCameraActivityTest {

    @Before fun setUp() = addBackCamera()

    /**
     * The provider is process-wide, so shutting it down keeps one test's bound use cases from
     * carrying into the next.
     */
    @After fun tearDown() { ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS) }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun ComicCameraActivity.shoot(): Int {
        val before = findViewById<TextView>(R.id.tv_phone_number).text
        click(R.id.take_photo_button)
        // The wait covers the three outcomes of a shot: the counter changes (multi shot), an
        // activity starts (single shot) or the screen finishes (last page of a retake).
        idleUntil { findViewById<TextView>(R.id.tv_phone_number).text != before || shadowOf(this).peekNextStartedActivity() != null || isFinishing }
        return findViewById<TextView>(R.id.tv_phone_number).text.toString().toIntOrNull() ?: 0
    }

    private fun ComicCameraActivity.startedEditor(): Pair<Photo, Intent> {
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(998, started.requestCode)
        assertEquals("com.welbeno.camera2.activity.PhotoEditActivity", started.intent.component!!.className)
        // Hands back the Photo under photos and the intent, so tests can check both pages and
        // extras.
        return started.intent.getParcelableExtra<Photo>("photos")!! to started.intent
    }

    private fun ComicCameraActivity.confirmDialog(): TextView {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog.findViewById(R.id.tv_content)
    }

    /**
     * True once the activity has an ImageCapture and the shared provider reports it bound. A null
     * use case gives false.
     */
    private fun bound(a: ComicCameraActivity) = idleUntil {
        ComicCameraActivity.getImageCapture(a)?.let { ProcessCameraProvider.getInstance(app).get().isBound(it) } == true
    }

    @Test
    fun homeOpensType2AndPreviewBindsOncePermitted() {
        val denied = camera(2)
        idle()
        // Without the permission, nothing is bound.
        assertNull(ComicCameraActivity.getImageCapture(denied))
        grant(CAMERA)
        // back from the settings screen (request 799): the permission check runs again and binds
        val settings = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        denied.startActivityForResult(settings, 799)
        shadowOf(denied).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertTrue(bound(denied))
        assertEquals(2, ComicCameraActivity.getContentType(denied))
        // A second screen opened after the grant binds with no extra step.
        assertTrue(bound(camera(2)))
    }

    @Test
    fun functionStripReachesEveryContentTypeAndCardMode() {
        val a = camera(2)
        idle()
        val strip = a.findViewById<LinearLayout>(R.id.ly_function)
        assertEquals(11, strip.childCount)
        assertEquals("文字识别", (strip.getChildAt(2) as TextView).text)
        // photo translation is the translation camera's: its slot stays empty, like card scan's
        assertEquals("", (strip.getChildAt(6) as TextView).text.toString())
        // Clicking each child must make its index the content type. The loop ends on 1, which
        // leaves card mode on for the checks below.
        for (type in listOf(0, 3, 4, 5, 6, 7, 8, 9, 10, 2, 1)) {
            strip.getChildAt(type).performClick()
            assertEquals(type, ComicCameraActivity.getContentType(a))
        }
        idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_card_market).visibility)
        val cards = a.findViewById<RecyclerView>(R.id.ry_child_function)
        assertEquals(View.VISIBLE, cards.visibility)
        // Card mode lists 9 card kinds and starts on the first. Clicking position 1 switches to
        // the second.
        assertEquals(9, cards.adapter!!.itemCount)
        assertEquals("银行卡", ComicCameraActivity.getCardType(a))
        // Measure and layout create the view holders, so findViewHolderForAdapterPosition finds
        // one.
        cards.measure(0, 0); cards.layout(0, 0, 2000, 100)
        cards.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("身份证", ComicCameraActivity.getCardType(a))
    }

    @Test
    fun switchingWithPagesAsksFirstAndDropsThem() {
        grant(CAMERA)
        val a = camera(2)
        assertTrue(bound(a))
        val pages = a.findViewById<TextView>(R.id.tv_phone_number)
        // Clicks a button in the most recent dialog.
        fun answer(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        a.click(R.id.rb_take_more)
        assertEquals(1, a.shoot())
        // to single shot: cancel keeps the page, confirm drops it
        a.click(R.id.rb_take_single)
        a.confirmDialog()
        answer(R.id.tv_cancle)
        assertEquals("1", pages.text)
        a.click(R.id.rb_take_single)
        answer(R.id.tv_confirm)
        assertEquals("启用单张拍摄", ShadowToast.getTextOfLatestToast())
        assertEquals("0", pages.text)
        assertTrue(a.findViewById<View>(R.id.rb_take_single).isSelected)
        // to another content type through the function strip
        a.click(R.id.rb_take_more)
        assertEquals(1, a.shoot())
        // With a page taken, a strip click does not switch at once. The type stays 2 until the
        // dialog is confirmed, then becomes 0 with the pages dropped.
        a.findViewById<LinearLayout>(R.id.ly_function).getChildAt(0).performClick()
        assertEquals(2, ComicCameraActivity.getContentType(a))
        answer(R.id.tv_confirm)
        assertEquals(0, ComicCameraActivity.getContentType(a))
        assertEquals("0", pages.text)
    }

    @Test
    fun firstShotAsksForTheCameraStartsItAndTheNextTapShoots() {
        val a = camera(2)
        idle()
        // Without permission, the first shutter tap only requests it.
        a.click(R.id.take_photo_button)
        val request = shadowOf(a).lastRequestedPermission
        grant(CAMERA)
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertTrue(bound(a))
        // Clears the launches recorded so far, so that shoot's check for a started activity is not
        // met by an earlier one.
        shadowOf(a).clearNextStartedActivities()
        a.shoot()
        a.startedEditor()
    }

    @Test
    fun singleShotOpensEditorAtOnce() {
        grant(CAMERA)
        val a = camera(2)
        assertTrue(bound(a))
        // a card type picked in card scan stays there
        val strip = a.findViewById<LinearLayout>(R.id.ly_function)
        // Card scan sets a card type. Back on type 2, the editor gets no cardType extra and an
        // empty Photo.cardType, so the card choice does not carry over.
        strip.getChildAt(1).performClick()
        idle()
        assertEquals("银行卡", ComicCameraActivity.getCardType(a))
        strip.getChildAt(2).performClick()
        a.shoot()
        val (photo, intent) = a.startedEditor()
        assertEquals(1, photo.images!!.size)
        // The one page path points to a non-empty file, so the capture really wrote an image.
        assertTrue(File(photo.images!![0]).length() > 0)
        assertEquals(2, intent.getIntExtra("contentType", -1))
        assertEquals("拍图识字", photo.type)
        assertNull(intent.getStringExtra("cardType"))
        assertEquals("", photo.cardType)
    }

    @Test
    fun multiShotCountsShowsThumbnailAndNextOpensEditorWithThePages() {
        grant(CAMERA)
        val a = camera(2)
        assertTrue(bound(a))
        a.click(R.id.rb_take_more)
        assertEquals("启用多张拍摄", ShadowToast.getTextOfLatestToast())
        assertEquals(1, a.shoot())
        assertEquals(2, a.shoot())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fy_more).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_take_more_tip).visibility)
        // The thumbnail needs further idling before its drawable appears.
        assertTrue(idleUntil { a.findViewById<ImageView>(R.id.iv_top_phone).drawable != null })
        a.click(R.id.tv_more_next)
        val (photo, _) = a.startedEditor()
        assertEquals(2, photo.images!!.size)
        // Opening the editor resets the page counter to 0.
        assertEquals("0", a.findViewById<TextView>(R.id.tv_phone_number).text)
    }

    @Test
    fun multiShotStopsAtTheLimit() {
        grant(CAMERA)
        // a retake of two pages: the second shot ends it and hands both back (601)
        val retake = camera(2, again = 2, number = 2)
        assertTrue(bound(retake))
        retake.click(R.id.rb_take_more)
        // The first shot counts as 1 and keeps the screen open; the second reaches the limit and
        // finishes it.
        assertEquals(1, retake.shoot())
        retake.shoot()
        assertTrue(retake.isFinishing)
        assertEquals(601, shadowOf(retake).resultCode)
        assertEquals(2, shadowOf(retake).resultIntent.getParcelableExtra<Photo>("photos")!!.images!!.size)
        // already at the limit: the shutter only tells the limit
        val full = camera(2, again = 2)
        assertTrue(bound(full))
        full.click(R.id.rb_take_more)
        full.click(R.id.take_photo_button)
        assertEquals("最多支持拍摄0张", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, full.findViewById<View>(R.id.rg_single_more).visibility)
    }

    @Test
    fun flashAndGridToggleWithTheirIcons() {
        grant(CAMERA)
        val a = camera(2)
        assertTrue(bound(a))
        val light = a.findViewById<ImageView>(R.id.iv_cameta_light)
        val grid = a.findViewById<ImageView>(R.id.iv_cameta_gril)
        fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId
        // Icons are compared by resource id. Each tap flips flashMode between ON and OFF and the
        // grid between shown and hidden, and idle runs pending work before the second tap.
        assertEquals(2131492885, icon(light))
        a.click(R.id.iv_cameta_light)
        assertEquals(ImageCapture.FLASH_MODE_ON, ComicCameraActivity.getImageCapture(a)!!.flashMode)
        assertEquals(2131492884, icon(light))
        idle(); a.click(R.id.iv_cameta_light)
        assertEquals(ImageCapture.FLASH_MODE_OFF, ComicCameraActivity.getImageCapture(a)!!.flashMode)
        assertEquals(2131492885, icon(light))
        a.click(R.id.iv_cameta_gril)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.gridview).visibility)
        assertEquals(2131492882, icon(grid))
        idle(); a.click(R.id.iv_cameta_gril)
        assertEquals(View.GONE, a.findViewById<View>(R.id.gridview).visibility)
        assertEquals(2131492883, icon(grid))
    }

    @Test
    fun backWithPagesConfirmsAndDropsThemWithoutPagesCloses() {
        grant(CAMERA)
        val a = camera(2)
        assertTrue(bound(a))
        a.click(R.id.rb_take_more)
        a.shoot()
        // With a page taken, back shows a confirmation instead of finishing, and confirming then
        // finishes.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        assertEquals("返回将放弃已拍摄页面，确认返回吗？", a.confirmDialog().text)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(a.isFinishing)
        // A screen with no pages closes as soon as its back button is clicked.
        val empty = camera(2)
        empty.click(R.id.iv_back)
        assertTrue(empty.isFinishing)
    }
}
