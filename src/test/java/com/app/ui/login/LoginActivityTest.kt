/*
 * Covers LoginActivity under Robolectric against a StandInServer. It also defines two top-level
 * helpers that other test files import: idleUntil, which pumps the main looper until a condition
 * holds, and signIn, which fills the form through to a finished login. The first test checks the
 * agreement links, when the login button is enabled, and the local checks that stop requests. The
 * second checks the code countdown, a stale token replaced by a tourist token, a wrong code, and a
 * successful login with its stored state and LoginEvent.
 */
package com.app.ui.login

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.utils.location.ConfigStore
import com.data.model.LoginEvent
import com.yn.magnifier.leying.R
import core.web.common.page.WebActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.time.Duration

/** Runs the main looper until done() holds, waiting for replies of the stand-in server (bounded). */
fun idleUntil(done: () -> Boolean) {
    // At most 200 rounds with 25 ms sleeps, about five seconds, after which it returns without
    // failing; the caller's next assertion then reports the timeout.
    repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(25) }
}

/** Signs in on the login screen the way a user does: code from the server, agreement ticked, login. */
fun signIn(login: LoginActivity, server: StandInServer, phone: String) {
    login.findViewById<EditText>(R.id.et_phone).setText(phone)
    login.findViewById<View>(R.id.tv_get_sms).performClick()
    // Waits for the send to succeed, so smsCodes holds the code the server issued for this phone.
    idleUntil { ShadowToast.getTextOfLatestToast() == "短信发送成功" }
    login.findViewById<EditText>(R.id.et_sms).setText(server.smsCodes[phone])
    // Ticks the agreement, without which login is refused with a toast.
    login.findViewById<View>(R.id.iv_select_agree).performClick()
    login.findViewById<View>(R.id.tv_btn).performClick()
    // Login finishes the activity once the server accepts it.
    idleUntil { login.isFinishing }
}

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = StandInServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.startForApp()
    }

    @After
    fun tearDown() = server.stop()

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()

    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun agreementLinksButtonRuleAndChecksBeforeAnyRequest() {
        ConfigStore.put("user_agreement", "https://h5.protocol.example/standin/user.html")
        ConfigStore.put("privacy_agreement", "https://h5.protocol.example/standin/privacy.html")
        val login = open()
        val agreement = login.text(R.id.tv_agreement)
        // Spans are read in text order: first the user agreement, then privacy.
        val links = (agreement.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        for ((link, page) in links.zip(listOf("user.html", "privacy.html"))) {
            link.onClick(agreement)
            val next = shadowOf(login).nextStartedActivity
            assertEquals(WebActivity::class.java.name, next.component!!.className)
            assertEquals("https://h5.protocol.example/standin/$page", next.getStringExtra(WebActivity.EXTRA_URL))
        }

        val button = login.text(R.id.tv_btn)
        login.text(R.id.et_phone).text = "13800138000"
        // Three digits keep the button disabled and four enable it with a valid phone; a number
        // starting with 12 disables it again.
        login.text(R.id.et_sms).text = "123"
        assertFalse(button.isEnabled)
        login.text(R.id.et_sms).text = "1234"
        assertTrue(button.isEnabled)
        login.text(R.id.et_phone).text = "12800138000"
        assertFalse(button.isEnabled)

        login.text(R.id.tv_get_sms).performClick()
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        login.text(R.id.et_phone).text = "13800138000"
        button.performClick()
        assertEquals("登录需要同意用户协议", ShadowToast.getTextOfLatestToast())
        // Removing the active network makes the code request stop on the device with a toast.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        login.text(R.id.tv_get_sms).performClick()
        assertEquals("网络请求错误，请检查网络状态", ShadowToast.getTextOfLatestToast())
        // None of the refusals above reached the server.
        assertEquals(0, server.server.requestCount)
    }

    /**
     * EventBus subscriber that records the message of each LoginEvent posted.
     */
    class Listener {
        val events = mutableListOf<String>()

        @Subscribe
        fun on(event: LoginEvent) {
            events.add(event.message)
        }
    }

    @Test
    fun codeCountdownThenExpiredTokenRefreshedWrongCodeShownAndLoginStored() {
        // A stale token is stored so the login call first gets it replaced by a tourist token.
        ConfigStore.put("login_token", "stale")
        val listener = Listener().also { EventBus.getDefault().register(it) }
        val login = open()
        val phone = "13800138000"
        login.text(R.id.et_phone).text = phone
        login.text(R.id.tv_get_sms).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "短信发送成功" }
        // The countdown starts at 59 s after the send succeeds, and after 59 more seconds the
        // label goes back to its plain text.
        assertEquals("重新获取（59s）", login.text(R.id.tv_get_sms).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals("重新获取", login.text(R.id.tv_get_sms).text.toString())

        val code = server.smsCodes[phone]!!
        // Picks a code that is certain to differ from the one issued.
        login.text(R.id.et_sms).text = if (code == "0000") "1111" else "0000"
        login.findViewById<View>(R.id.iv_select_agree).performClick()
        login.text(R.id.tv_btn).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        // Even the failed attempt leaves a tourist token in place of the stale one.
        val tourist = ConfigStore.getString("login_token")
        assertTrue(tourist.startsWith("tourist-"))

        login.text(R.id.et_sms).text = code
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        login.text(R.id.tv_btn).performClick()
        idleUntil { login.isFinishing }
        // 200 is the result code AccountActivity receives after sign-in.
        assertEquals(200, shadowOf(login).resultCode)
        assertTrue(ConfigStore.get("is_login"))
        assertEquals(phone, ConfigStore.getString("login_phone"))
        assertTrue(ConfigStore.getString("login_token").startsWith("user-"))
        // Exactly one event, sent only by the successful login.
        assertEquals(listOf("isLogin"), listener.events)
        EventBus.getDefault().unregister(listener)
    }
}
