/*
 * Robolectric tests of PhotoEditActivity. Native graphics mode makes rotations, crops and
 * watermarks produce real pixels that ImageIO can read back. Each test writes PNG pages, wraps
 * them in a Photo and opens the activity with a contentType, as the scan camera would. It then
 * clicks through the controls and checks the page list, the files on disk, dialogs, results and
 * stored records. A StandInServer starts before every test and stops afterwards; its ak and sk go
 * into ConfigStore so recognition token requests succeed. Background work is awaited with waitFor,
 * and records are read through the CameraRepository held in Koin's global context.
 */
package com.welbeno.camera2.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.data.common.PhotoDaoBean
import app.utils.location.ConfigStore
import com.obmeren.identify.IdentyViewModel
import com.photo.bean.Photo
import com.welbeno.camera2.PhotoEditFragment
import com.yn.magnifier.leying.R
import core.repository.camera.CameraRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = StandInServer()

    @Before
    fun setUp() {
        server.startForApp()
        // Stored after startForApp so the keys match the running server;
        // aRefusedTokenClosesTheProgressDialog overwrites the sk.
        ConfigStore.put("baidu_ak", server.ak)
        ConfigStore.put("baidu_sk", server.sk)
    }

    @After
    fun tearDown() = server.stop()

    /** A real PNG page of one colour. */
    private fun page(name: String, w: Int = 40, h: Int = 20, rgb: Int = 0xE01010): String {
        // The default page is 40 by 20 and filled with 0xE01010, a red with green and blue at 16,
        // which whitePixels never counts.
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until w) for (y in 0 until h) setRGB(x, y, rgb) }
        return File(app.filesDir, name).also { ImageIO.write(image, "png", it) }.path
    }

    private fun size(path: String) = ImageIO.read(File(path)).let { it.width to it.height }

    /** PhotoEditActivity as the scan camera opens it. */
    private fun open(type: Int, vararg pages: String, cardType: String? = null): PhotoEditActivity {
        // The third argument comes back as the record's photoName and the fourth as its cardType;
        // cardType is also sent as its own extra.
        val photo = Photo(pages.toMutableList(), "文字识别", "文字识别2026", cardType ?: "", 0, 1L)
        val intent = Intent(app, PhotoEditActivity::class.java).putExtra("photos", photo)
            .putExtra("contentType", type).putExtra("cardType", cardType)
        // The extra idle lets work posted during setup run before the test reads the views.
        return Robolectric.buildActivity(PhotoEditActivity::class.java, intent).setup().get().also { idle() }
    }

    /** Runs the main looper with the clock moved past the click debounce. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /**
     * Up to 200 rounds of 600 ms looper time plus 25 ms real sleep. Unlike the rig's idleUntil, it
     * throws on timeout, so callers need no assert around it.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * Idling after each click moves the clock on, so two clicks in a row both register.
     */
    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun PhotoEditActivity.pages() = photo!!.images!!
    private fun PhotoEditActivity.counter() = findViewById<TextView>(R.id.tv_photo_number).text.toString()
    private fun PhotoEditActivity.enabled(id: Int) = findViewById<ImageView>(id).isEnabled
    private fun PhotoEditActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Null when no sheet is shown, and also when more than one is.
     */
    private fun sheet(a: PhotoEditActivity) = a.supportFragmentManager.fragments.filterIsInstance<PhotoEditFragment>().singleOrNull()
    private fun records() = GlobalContext.get().get<CameraRepository>().loadPage(0, 10)

    @Test
    fun pagesBrowseWithArrowsAndTheLastDeleteCloses() {
        // The counter shows the 1-based position over the page count; back is disabled on the
        // first page and next on the last.
        val a = open(0, page("a.png"), page("b.png"), page("c.png"))
        assertEquals("1/3", a.counter())
        assertFalse(a.enabled(R.id.iv_back_photo))
        a.click(R.id.iv_next_photo)
        assertEquals("2/3", a.counter())
        assertTrue(a.enabled(R.id.iv_back_photo) && a.enabled(R.id.iv_next_photo))
        a.click(R.id.iv_next_photo)
        assertEquals("3/3", a.counter())
        assertFalse(a.enabled(R.id.iv_next_photo))
        // Back to page 2, so the delete below removes b.png.
        a.click(R.id.iv_back_photo)

        a.click(R.id.iv_delete)
        assertEquals(listOf("a.png", "c.png"), a.pages().map { File(it).name })
        // After index 1 is deleted, the pager stays at position 1, which is now c.png, out of two.
        assertEquals("2/2", a.counter())
        a.click(R.id.iv_delete)
        a.click(R.id.iv_delete)
        assertTrue(a.isFinishing)
    }

    @Test
    fun rotateWritesATurnedCopyInPlaceOfThePage() {
        val original = page("a.png", 40, 20)
        val a = open(2, original)
        assertTrue(a.visible(R.id.tv_to_left))
        a.click(R.id.tv_to_left)
        // The turned image goes to a new path and replaces the page: a 40 by 20 page becomes 20 by
        // 40, while the original file keeps its size.
        assertNotEquals(original, a.pages()[0])
        assertEquals(20 to 40, size(a.pages()[0]))
        assertEquals(40 to 20, size(original))
    }

    @Test
    fun cropShowsTheCropViewCancelHidesItConfirmWritesTheCut() {
        val original = page("a.png", 40, 20)
        val a = open(0, original)
        a.click(R.id.tv_corp_photo)
        // Crop mode shows the crop frame and its toolbar and hides the bottom bar.
        assertTrue(a.visible(R.id.fl_crop) && a.visible(R.id.ry_corp))
        assertFalse(a.visible(R.id.ly_buttom))
        a.click(R.id.iv_corp_colse)
        assertFalse(a.visible(R.id.fl_crop))
        assertEquals(original, a.pages()[0])

        a.click(R.id.tv_corp_photo)
        a.click(R.id.iv_corp_complate)
        assertFalse(a.visible(R.id.fl_crop))
        val (w, h) = size(a.pages()[0])
        // Confirming with the default frame writes a narrower copy to a new path.
        assertTrue("cut $w x $h", w < 40 && h <= 20 && a.pages()[0] != original)
    }

    private fun watermark(a: PhotoEditActivity, text: String) {
        a.click(R.id.tv_wate_matermark)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_watermark).setText(text)
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        idle()
    }

    @Test
    fun watermarkWritesAMarkedCopyOfEveryPageAndAnEmptyTextDropsIt() {
        val pages = listOf(page("a.png", 200, 300), page("b.png", 300, 200, 0x1010E0))
        val a = open(0, *pages.toTypedArray())
        watermark(a, "样例水印")
        // Waits until no marked path is still a page path and the loading dialog is gone.
        waitFor { a.marketPhoto!!.images!!.none { it in pages } && a.loadingDialog?.isAdded != true }
        val marked = a.marketPhoto!!.images!!
        marked.forEachIndexed { i, path -> assertEquals(size(pages[i]), size(path)) }
        // A red page has no white pixels, so any white pixel in the copy comes from the watermark
        // text.
        assertEquals(0, whitePixels(pages[0]))
        assertTrue(whitePixels(marked[0]) > 0)
        // The thumbnails show the marked copies, while the page list keeps the originals.
        assertEquals(marked, a.getThumbAdapter().data)
        assertEquals(pages, a.pages())

        // An empty text clears marketPhoto and puts the original pages back in the thumbnails.
        watermark(a, "")
        assertNull(a.marketPhoto)
        assertEquals(pages, a.getThumbAdapter().data)
    }

    @Test
    fun watermarkDialogClosesOnlyWhenEveryPageIsDoneAndAFailedPageCounts() {
        // a slow first page, a page that is no image, a quick last page
        val noise = BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB).apply { val r = java.util.Random(1); for (x in 0 until 2000) for (y in 0 until 2000) setRGB(x, y, r.nextInt()) }
        val big = File(app.filesDir, "big.png").also { ImageIO.write(noise, "png", it) }.path
        // 200 KiB of zero bytes, which does not decode as an image.
        val junk = File(app.filesDir, "junk.png").apply { writeBytes(ByteArray(200 * 1024)) }.path
        val small = page("c.png")
        val a = open(0, big, junk, small)
        watermark(a, "样例水印")
        // The loading dialog must stay up until all three pages are handled, the undecodable one
        // included.
        waitFor { a.loadingDialog?.isAdded != true }
        val marked = a.marketPhoto!!.images!!
        assertTrue(marked[0] != big && marked[2] != small)
        // A page that fails keeps its original path in the marked list.
        assertEquals(junk, marked[1])
    }

    /** Pixels of the (white) watermark text. */
    private fun whitePixels(path: String): Int = ImageIO.read(File(path)).let { img ->
        (0 until img.width).sumOf { x -> (0 until img.height).count { y -> img.getRGB(x, y).let { p -> listOf(16, 8, 0).all { (p shr it and 0xFF) > 180 } } } }
    }

    @Test
    fun retakeAndShootAgainReopenTheCameraAndTheReturnedPhotoReplacesThePageOnScreen() {
        val a = open(3, page("a.png"), page("b.png"))
        a.click(R.id.iv_next_photo)
        a.click(R.id.tv_right)
        // Confirming starts the camera for request 600 with isagin 1.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(600, started.requestCode)
        assertEquals("com.welbeno.camera2.ComicCameraActivity", started.intent.component!!.className)
        assertEquals(1, started.intent.getIntExtra("isagin", 0))
        val shot = page("new.png")
        // Result 601 with one path replaces only the page currently shown, index 1.
        shadowOf(a).receiveResult(started.intent, 601, Intent().putExtra("photos", Photo(mutableListOf(shot))))
        assertEquals(listOf("a.png", "new.png"), a.pages().map { File(it).name })

        val b = open(0, page("c.png"))
        b.click(R.id.tv_agin_shoot)
        assertEquals(600, shadowOf(b).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun recogniseSendsTheFirstPageWithAFreshTokenAndShowsTheResultInTheSheet() {
        // The expected text carries the first page's colour and its 40x20 size, so it shows that
        // page was sent rather than the blue 30 by 30 one.
        val a = open(7, page("a.png", 40, 20), page("b.png", 30, 30, 0x1010E0))
        assertTrue(a.visible(R.id.tv_immediate_verification))
        a.click(R.id.tv_immediate_verification)
        waitFor { sheet(a) != null }
        val text = sheet(a)!!.requireView().findViewById<EditText>(R.id.et_content).text.toString()
        assertTrue(text, text.startsWith("红色营业执照 40x20"))
        assertFalse(a.loadingDialog!!.isAdded)
    }

    @Test
    fun aRefusedTokenClosesTheProgressDialog() {
        // A wrong sk makes the token request fail.
        ConfigStore.put("baidu_sk", "wrong")
        val a = open(9, page("a.png"))
        a.click(R.id.tv_immediate_verification)
        // The loading dialog is up right after the click and must close on the failure, with no
        // sheet and a failure toast.
        assertTrue(a.loadingDialog!!.isAdded)
        waitFor { !a.loadingDialog!!.isAdded }
        assertNull(sheet(a))
        assertEquals("识别失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedRequestEndsInRequestError() {
        // With the server stopped the request cannot connect, so requestError is set and carResult
        // stays null.
        server.stop()
        val vm = IdentyViewModel(GlobalContext.get().get())
        vm.identifyCar("token", hashMapOf("image" to ""))
        waitFor { vm.requestError.value != null }
        assertNull(vm.carResult.value)
    }

    @Test
    fun anInsertAnswersAnObserverAlreadyWatching() {
        val vm = IdentyViewModel(GlobalContext.get().get())
        val answers = mutableListOf<String?>()
        // The observer is attached before the insert, so the answer must reach an observer already
        // watching.
        vm.text.observeForever { answers += it }
        vm.insertFile(PhotoDaoBean(), "save_insert")
        waitFor { "save_insert" in answers }
    }

    @Test
    fun theResultSheetWithNoResultsTakesAnEdit() {
        val a = open(0, page("a.png"))
        val sheet = PhotoEditFragment(a, null).also { it.show(a.supportFragmentManager) }
        idle()
        val words = sheet.requireView().findViewById<EditText>(R.id.et_content)
        words.setText("手写")
        assertEquals("手写", words.text.toString())
    }

    @Test
    fun completeOfTextRecognitionShowsEachPagesWordsAndSaveStoresTheRecord() {
        val a = open(2, page("a.png", 40, 20), page("b.png", 30, 30, 0x1010E0))
        // For contentType 2, complete opens the result sheet with one text per page.
        a.click(R.id.ly_complte)
        waitFor { sheet(a)?.isResumed == true }
        val view = sheet(a)!!.requireView()
        val words = view.findViewById<EditText>(R.id.et_content)
        assertEquals("红色文字 40x20", words.text.toString())
        // Next in the sheet changes both its text and the activity's pager to page 2.
        view.findViewById<View>(R.id.iv_next_photo).performClick()
        idle()
        assertEquals("蓝色文字 30x30", words.text.toString())
        assertEquals(1, a.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem)

        view.findViewById<View>(R.id.tv_copy).performClick()
        // Copy takes the text of the page currently shown.
        assertEquals("蓝色文字 30x30", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        view.findViewById<View>(R.id.tv_share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
        view.findViewById<View>(R.id.tv_check_photo).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.ly_content).visibility)
        assertEquals("隐藏图片", view.findViewById<TextView>(R.id.tv_check_photo).text)

        // The sheet's complete finishes with result 999 and stores one record of contentType 2.
        view.findViewById<View>(R.id.ly_complte).performClick()
        idle()
        assertTrue(a.isFinishing)
        assertEquals(999, shadowOf(a).resultCode)
        assertEquals(2, records().single().contentType)
    }

    @Test
    fun completeOfOtherTypesSavesTheRecordWhichReadsBackAndExitSavesNothing() {
        val pages = listOf(page("a.png"), page("b.png"))
        val a = open(1, *pages.toTypedArray(), cardType = "银行卡")
        // Other content types save at once, without a sheet.
        a.click(R.id.ly_complte)
        assertTrue(a.isFinishing)
        assertEquals(999, shadowOf(a).resultCode)
        val record = records().single()
        // images is stored as a JSON array of the page paths.
        assertEquals(listOf("文字识别2026", 1, "银行卡", "[\"${pages[0]}\",\"${pages[1]}\"]"),
            listOf(record.photoName, record.contentType, record.cardType, record.images))
        assertTrue(record.time > 0)

        val b = open(0, page("c.png"))
        b.click(R.id.iv_back)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(b.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).resultCode)
        // Still one record: leaving by back and confirming stores nothing, while the record saved
        // by the first activity remains.
        assertEquals(1, records().size)
    }
}
