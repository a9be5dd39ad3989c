/*
 * Drives FeedbackActivity under Robolectric against a StandInServer started for the app. The first
 * test walks the form in order: the character counter and its 200 limit, the category colours,
 * then phone and blank checks that stop the submit before any request. It ends with a valid submit
 * whose stored body is read back from server.feedback. The second opens the contact-support dialog
 * and checks that copy puts the number on the clipboard and cancel closes it.
 */
package com.app.module.mine

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.app.ui.login.idleUntil
import com.yn.magnifier.leying.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    private val server = StandInServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.startForApp()
    }

    @After
    fun tearDown() = server.stop()

    // The account menu opens it with startActivity<FeedbackActivity>(), no extras.
    private fun open() = Robolectric.buildActivity(FeedbackActivity::class.java, Intent(app, FeedbackActivity::class.java)).setup().get()

    private fun FeedbackActivity.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun counterCategoryChecksThenTheServerStoresTheFeedback() {
        val feedback = open()
        assertEquals("意见反馈", feedback.text(R.id.tv_title).text.toString())
        feedback.text(R.id.et_idea).text = "字太小了"
        // The counter shows length over 200: four characters give 4/200.
        assertEquals("4/200", feedback.text(R.id.tv_number).text.toString())
        feedback.text(R.id.et_idea).text = "a".repeat(200)
        // Reaching 200 characters shows the limit toast.
        assertEquals("已达到最大输入限制", ShadowToast.getTextOfLatestToast())

        feedback.findViewById<RadioButton>(R.id.rb_qt).performClick()
        // The chosen category is shown by text colour: rb_qt takes the selected colour and rb_jy
        // keeps the normal one.
        assertEquals(app.getColor(R.color.feedback_type_selected), feedback.text(R.id.rb_qt).currentTextColor)
        assertEquals(app.getColor(R.color.feedback_type_normal), feedback.text(R.id.rb_jy).currentTextColor)

        // Ten digits fail the phone check before anything is sent.
        feedback.text(R.id.et_phone).text = "1380013800"
        feedback.text(R.id.tv_commit).performClick()
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        feedback.text(R.id.et_phone).text = "13800138000"
        // Content made only of spaces counts as empty.
        feedback.text(R.id.et_idea).text = "   "
        feedback.text(R.id.tv_commit).performClick()
        assertEquals("反馈内容或者联系人不能为空", ShadowToast.getTextOfLatestToast())
        // No request yet: both refusals happened on the device.
        assertEquals(0, server.server.requestCount)

        // The surrounding spaces must be trimmed, as the stored content shows.
        feedback.text(R.id.et_idea).text = " 字太小了 "
        feedback.text(R.id.tv_commit).performClick()
        // Submitting answers asynchronously, and the activity finishes once the server accepts.
        idleUntil { feedback.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        val stored = server.feedback.single()
        assertEquals("字太小了", stored.get("content").asString)
        assertEquals("13800138000", stored.get("contactInformation").asString)
        // 99 is the type expected after the rb_qt choice made above.
        assertEquals(99, stored.get("feedbackType").asInt)
        assertEquals("lyfdj", stored.get("appSource").asString)
    }

    @Test
    fun contactSupportCopiesTheNumber() {
        val feedback = open()
        feedback.text(R.id.tv_lxkf).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_copy).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The number shown in the dialog is what lands on the clipboard.
        assertEquals("123456789", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(dialog.isShowing)
    }
}
