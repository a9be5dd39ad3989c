/*
 * Tests ImageTranslateActivity against the MockWebServer held by StandInServer, whose ak and sk
 * are stored in ConfigStore before each test. Each test opens the screen with a photo path plus
 * language codes and labels as Intent extras. Some tests swap the server's dispatcher to delay,
 * record or fail requests. Tests then poll the main looper until the save button shows or a dialog
 * appears. Checks cover the shown pixel, toggling between original and translated images,
 * re-translating with a new pair, failure and leave dialogs, closing mid-request and the saved
 * record.
 */
package com.bridavel.kdksw.camera

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.utils.location.ConfigStore
import com.google.gson.Gson
import com.yn.magnifier.leying.R
import core.repository.camera.CameraRepository
import org.junit.After
import org.koin.core.context.GlobalContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import standin.server.StandInServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ImageTranslateTest {
    private val standIn = StandInServer()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: ImageTranslateActivity

    @Before
    fun start() {
        // Started before each test and stopped after it, so every test gets its own server and
        // request count.
        standIn.startForApp()
        // What the splash stores from the key service.
        ConfigStore.put("baidu_ak", standIn.ak)
        ConfigStore.put("baidu_sk", standIn.sk)
    }

    @After
    fun stop() = standIn.stop()

    private fun photo(): File = File(app.cacheDir, "shot.png").also {
        // An 8x6 all-red PNG written through javax.imageio, since the screen only needs a
        // decodable photo file.
        val red = BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 8) for (y in 0 until 6) setRGB(x, y, 0xFF0000) }
        ImageIO.write(red, "png", it)
    }

    /**
     * The defaults go from auto detection to English; each Pair holds the language code and the
     * label the screen shows, sent as separate extras; the controller is returned and its activity
     * kept in screen.
     */
    private fun open(path: String, from: Pair<String, String> = "auto" to "自动检测", to: Pair<String, String> = "en" to "英语") =
        Robolectric.buildActivity(ImageTranslateActivity::class.java, Intent(app, ImageTranslateActivity::class.java)
            .putExtra("photos", path).putExtra("from", from.first).putExtra("to", to.first)
            .putExtra("fromTxt", from.second).putExtra("toTxt", to.second)).setup().also { screen = it.get() }

    private fun view(id: Int): View = screen.findViewById(id)

    /**
     * Up to 400 rounds of idling plus a 25 ms sleep, about ten seconds, because server replies are
     * handled on other threads.
     */
    private fun await(what: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /**
     * The save button turning VISIBLE is the sign that a translation has finished.
     */
    private fun awaitTranslated() = await { view(R.id.tv_save).visibility == View.VISIBLE }

    // Clicks go through the debounced binder: move the clock past its interval first.
    private fun click(id: Int, root: View = screen.window.decorView) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        root.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the top-left pixel of the translation ImageView's bitmap; this throws if the drawable
     * is not a BitmapDrawable.
     */
    private fun shownPixel() = ((view(R.id.iv_translation_content) as ImageView).drawable as BitmapDrawable).bitmap.getPixel(0, 0)

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)

    @Test
    fun showsTheTranslatedImageSwitchesAndTranslatesAgainOnNewLanguages() {
        // Answers take a moment, as on a network, so the photo shows before its translation.
        standIn.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = standIn.dispatch(request).setHeadersDelay(300, TimeUnit.MILLISECONDS)
        }
        open(photo().path)
        // Because of the 300 ms header delay the scanner is still showing right after open, and it
        // hides once the answer arrives.
        assertEquals(View.VISIBLE, view(R.id.scanner_view).visibility)
        awaitTranslated()
        assertEquals(View.GONE, view(R.id.scanner_view).visibility)
        assertEquals(View.GONE, view(R.id.iv_close).visibility)
        assertEquals("翻译成功", ShadowToast.getTextOfLatestToast())
        assertEquals(0xFF00FFFF.toInt(), shownPixel()) // the stand-in's translation of red
        assertEquals("点击图片切换原图", (view(R.id.tv_qh) as TextView).text)

        // The first tap shows the original photo and changes the hint; the second tap returns to
        // the translated bitmap.
        click(R.id.iv_translation_content)
        assertEquals("点击图片切换译图", (view(R.id.tv_qh) as TextView).text)
        click(R.id.iv_translation_content)
        assertEquals(0xFF00FFFF.toInt(), shownPixel())
        assertEquals("点击图片切换原图", (view(R.id.tv_qh) as TextView).text)

        click(R.id.ly_translation)
        val picker = screen.supportFragmentManager.fragments.filterIsInstance<LanguageDialog>().single().requireView()
        // Picking a target in LanguageDialog and confirming relabels the screen and starts a new
        // translation, which the returning scanner shows.
        picker.findViewById<RadioGroup>(R.id.rg_to).findViewWithTag<RadioButton>("jp").performClick()
        click(R.id.tv_language_confirm, picker)
        assertEquals("日语", (view(R.id.tv_to) as TextView).text)
        assertEquals(View.VISIBLE, view(R.id.scanner_view).visibility)
        awaitTranslated()
        assertEquals(4, standIn.server.requestCount) // token + translation, twice
    }

    @Test
    fun pickerOpensAtThePairInUseAndKeepsOneChoicePerSide() {
        val sent = mutableListOf<String>()
        standIn.server.dispatcher = object : Dispatcher() {
            // Records the body of every /file/ request, cloning the buffer so the normal dispatch
            // can still read it.
            override fun dispatch(request: RecordedRequest) =
                standIn.dispatch(request.also { if (it.path!!.startsWith("/file/")) sent.add(it.body.clone().readUtf8()) })
        }
        open(photo().path, "en" to "英语", "kor" to "韩语")
        awaitTranslated()
        click(R.id.ly_translation)
        val picker = screen.supportFragmentManager.fragments.filterIsInstance<LanguageDialog>().single().requireView()
        // Tags of the checked buttons in one radio group; a single element means the group keeps
        // one choice.
        fun checked(id: Int) = picker.findViewById<RadioGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) as RadioButton } }
            .filter { it.isChecked }.map { it.tag }
        assertEquals(listOf("en"), checked(R.id.rg_from))
        assertEquals(listOf("kor"), checked(R.id.rg_to))
        picker.findViewById<RadioGroup>(R.id.rg_to).findViewWithTag<RadioButton>("fra").performClick()
        assertEquals(listOf("fra"), checked(R.id.rg_to))
        click(R.id.tv_language_confirm, picker)
        awaitTranslated()
        // The upload is multipart, so each field value sits between a blank line and a CRLF; the
        // last upload must carry en and fra.
        assertTrue(sent.last().contains("\r\n\r\nen\r\n") && sent.last().contains("\r\n\r\nfra\r\n"))
    }

    @Test
    fun noTextOrAFailedCallOffersOnlyClosing() {
        // Not an image: the server finds nothing to translate. Then the translation call fails (HTTP 500), then the token call.
        for (case in listOf("text", "failed", "token")) {
            val before = ShadowDialog.getLatestDialog()
            // The text case keeps the default dispatcher; the other two answer 500 for /file/ or
            // /oauth/ requests respectively.
            if (case != "text") standIn.server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path!!.startsWith(if (case == "failed") "/file/" else "/oauth/")) MockResponse().setResponseCode(500)
                    else standIn.dispatch(request)
            }
            // A text file named .png is not a picture; all three cases must end in the same
            // no-text dialog with only a confirm button, whose click finishes the screen.
            open(File(app.cacheDir, "note.png").apply { writeText("no picture here") }.path)
            // Compares against the dialog from before this round, so a dialog left over from the
            // previous case does not count.
            await { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
            assertEquals("没有检测到您要翻译的文字，请确认拍摄文字清晰，语言方向正确", dialogText(R.id.tv_content).text)
            assertEquals(View.GONE, dialogText(R.id.tv_cancle).visibility)
            assertEquals(View.GONE, view(R.id.tv_save).visibility)
            dialogText(R.id.tv_confirm).performClick()
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun closingDuringTheTranslationLeavesTheClosedScreenAlone() {
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        standIn.server.dispatcher = object : Dispatcher() {
            // The /file/ request holds its server thread until the test releases answer (at most
            // five seconds), so the screen can be destroyed while the request is in flight.
            override fun dispatch(request: RecordedRequest) = if (!request.path!!.startsWith("/file/")) standIn.dispatch(request)
                else MockResponse().setResponseCode(500).also { asked.countDown(); answer.await(5, TimeUnit.SECONDS) }
        }
        val controller = open(photo().path)
        await { asked.count == 0L }
        // After destroy, the late 500 reply must not put a dialog on the closed screen; the 40
        // idle rounds give that reply time to arrive.
        controller.pause().stop().destroy()
        answer.countDown()
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun saveWritesTheImageAndARecordOfTypeSix() {
        open(photo().path)
        awaitTranslated()
        click(R.id.tv_save)
        await { screen.isFinishing }
        // A save finishes the screen with result code 996, shows a toast, sets isrefresh in
        // ConfigStore and writes one record to the CameraRepository taken from Koin.
        assertEquals(996, shadowOf(screen).resultCode)
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertTrue(ConfigStore.get("isrefresh"))

        val record = GlobalContext.get().get<CameraRepository>().loadPage(0, 10).single()
        assertEquals(6, record.contentType)
        assertTrue(record.photoName.startsWith("拍照翻译"))
        // images holds a JSON array of paths; its only file must hold the translated bitmap, not
        // the red photo.
        val saved = Gson().fromJson(record.images, Array<String>::class.java).single()
        assertEquals(0xFF00FFFF.toInt(), BitmapFactory.decodeFile(saved).getPixel(0, 0))
    }

    @Test
    fun retakeAndBackAskBeforeLeaving() {
        open(photo().path)
        awaitTranslated()
        // Retake and back each open a confirm dialog: cancel keeps the screen, and confirm
        // finishes it.
        click(R.id.tv_agin_shoot)
        assertEquals("重拍替换", dialogText(R.id.tv_title).text)
        dialogText(R.id.tv_cancle).performClick()
        assertFalse(screen.isFinishing)

        screen.onBackPressed()
        assertEquals("提示", dialogText(R.id.tv_title).text)
        assertEquals("返回将放弃已拍摄页面，确认返回吗？", dialogText(R.id.tv_content).text)
        dialogText(R.id.tv_confirm).performClick()
        assertTrue(screen.isFinishing)
    }
}
