/*
 * Drives AccountActivity under Robolectric, with a StandInServer started for the app before each
 * test. Helpers open the activity with a plain Intent, bind and click one row of the rv_service
 * menu by its label, and read the next started activity. The tests cover the menu's pages and its
 * size under one store channel, the update check, and consent withdrawal and account deletion,
 * both of which log out and kill the process after three seconds. They also cover signing in and
 * out through the avatar.
 */
package com.app.module.mine

import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.AgreementStorage
import app.utils.location.ConfigStore
import com.app.ui.login.LoginActivity
import com.app.ui.login.idleUntil
import com.app.ui.login.signIn
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.data.bean.MenuItem
import com.yn.magnifier.leying.R
import core.data.common.CountdownListener
import core.ui.common.AccountDialog
import core.ui.common.CancelHolder
import core.ui.common.VersionHolder
import core.web.common.page.WebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private val server = StandInServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Base of the agreement URLs written to ConfigStore; each WebActivity page must receive base
     * plus key plus .html.
     */
    private val base = "https://h5.protocol.example/standin/"

    @Before
    fun setUp() {
        server.startForApp()
    }

    @After
    fun tearDown() = server.stop()

    // The Intent HomeFragment's iv_mine builds: startActivity<AccountActivity>().
    private fun open() = Robolectric.buildActivity(AccountActivity::class.java, Intent(app, AccountActivity::class.java)).setup().get()

    /**
     * The cast is unchecked because the adapter is only known as a RecyclerView adapter.
     */
    @Suppress("UNCHECKED_CAST")
    private fun AccountActivity.menu() = findViewById<RecyclerView>(R.id.rv_service).adapter as BaseQuickAdapter<MenuItem, BaseViewHolder>

    private fun AccountActivity.click(label: String) {
        val adapter = menu()
        // Creates and binds a holder directly, so rows can be clicked without laying out the list;
        // view type 0 is used for every row.
        val holder = adapter.createViewHolder(findViewById(R.id.rv_service), 0)
        adapter.bindViewHolder(holder, adapter.data.indexOfFirst { it.name == label })
        holder.itemView.performClick()
    }

    /**
     * Each read takes the next queued start, so checks must follow clicks in the same order.
     */
    private fun AccountActivity.opened() = shadowOf(this).nextStartedActivity

    /**
     * Clicks tv_confirm on whichever dialog was shown last.
     */
    private fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()

    @Test
    fun menuOpensEachPageAndVivoHasNoAccountDeletion() {
        // Written before opening, each under the key name plus _agreement, so the four page rows
        // have URLs to pass on.
        for (key in listOf("user", "privacy", "sdk_list", "detailed_list")) ConfigStore.put("${key}_agreement", "$base$key.html")
        val account = open()
        // Nine rows under the default channel, in this order.
        assertEquals(listOf("用户协议", "隐私协议", "关于我们", "意见反馈", "第三方SDK", "个人信息", "检测更新", "撤销协议", "注销账号"),
            account.menu().data.map { it.name })
        val pages = mapOf("用户协议" to "user", "隐私协议" to "privacy", "第三方SDK" to "sdk_list", "个人信息" to "detailed_list")
        for ((label, key) in pages) {
            account.click(label)
            val page = account.opened()
            assertEquals(WebActivity::class.java.name, page.component!!.className)
            assertEquals("$base$key.html", page.getStringExtra(WebActivity.EXTRA_URL))
        }
        account.click("关于我们")
        assertEquals(AboutActivity::class.java.name, account.opened().component!!.className)
        account.click("意见反馈")
        assertEquals(FeedbackActivity::class.java.name, account.opened().component!!.className)
        account.findViewById<View>(R.id.ll_beian).performClick()
        assertEquals("https://beian.miit.gov.cn/#/Integrated/recordQuery", account.opened().getStringExtra(WebActivity.EXTRA_URL))

        // Sets the CHANNEL meta-data in the app's own package info. An activity opened after this
        // sees that channel, and its menu must have 8 rows instead of 9.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("CHANNEL", "vivo_store")
        assertEquals(8, open().menu().data.size)
    }

    @Test
    fun updateDialogWhenTheServerIsNewerElseLatestToast() {
        val account = open()
        account.click("检测更新")
        // The update check answers asynchronously, so the looper is idled until a VersionHolder
        // dialog is the latest one.
        idleUntil { ShadowDialog.getLatestDialog() is VersionHolder }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // V1.0.1 is the version in the server's reply, shown because it is newer than the
        // installed one.
        assertEquals("发现新版本 V1.0.1", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        dialog.dismiss()

        // With the server down the check fails, and the same toast as for no update is expected.
        server.stop()
        account.click("检测更新")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("您已是最新版本", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Sets every piece of state the exit path must clear: login flag, token, phone, agreement and
     * the CountdownListener check. Killed processes are reset so the next wait starts from
     * nothing.
     */
    private fun signedInAndConsented() {
        ConfigStore.put("is_login", true)
        ConfigStore.put("login_token", "user-1")
        ConfigStore.put("login_phone", "13800138000")
        AgreementStorage.setAgreementStatus(true)
        CountdownListener.getService().setChecked(true)
        ShadowProcess.clearKilledProcesses()
    }

    private fun assertLoggedOutAndExitedAfterThreeSeconds() {
        // 2900 ms then 100 ms pins the exit at three seconds: the process is not killed just
        // before 3000 ms and is killed at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertFalse(ConfigStore.get("is_login"))
        // The concatenation is empty only if both the token and the phone are empty.
        assertEquals("", ConfigStore.getString("login_token") + ConfigStore.getString("login_phone"))
        assertFalse(AgreementStorage.getAgreementStatus())
        assertFalse(CountdownListener.getService().isChecked)
    }

    @Test
    fun withdrawingConsentAndDeletingTheAccountEachLogOutAndExit() {
        signedInAndConsented()
        val account = open()
        account.click("撤销协议")
        // Withdrawing consent first shows a CancelHolder; confirming it shows the toast and starts
        // the three-second exit.
        assertTrue(ShadowDialog.getLatestDialog() is CancelHolder)
        confirmDialog()
        assertEquals("已撤销协议，3s后将自动退出应用", ShadowToast.getTextOfLatestToast())
        assertLoggedOutAndExitedAfterThreeSeconds()

        signedInAndConsented()
        account.click("注销账号")
        // Deletion asks twice: the first AccountDialog closes on confirm and a second, different
        // AccountDialog must be confirmed as well.
        val first = ShadowDialog.getLatestDialog() as AccountDialog
        confirmDialog()
        assertFalse(first.isShowing)
        assertNotSame(first, ShadowDialog.getLatestDialog() as AccountDialog)
        confirmDialog()
        assertEquals("已注销，3s后将自动退出应用", ShadowToast.getTextOfLatestToast())
        assertLoggedOutAndExitedAfterThreeSeconds()
    }

    @Test
    fun signInThroughTheAvatarShowsTheMaskedPhoneAndSignOutClearsIt() {
        val account = open()
        val phone = account.findViewById<TextView>(R.id.tv_phone)
        val logout = account.findViewById<TextView>(R.id.tv_logout)
        assertEquals("点击头像登录", phone.text.toString())
        assertEquals(View.GONE, logout.visibility)

        // While signed out, tapping the avatar starts LoginActivity for a result with request code
        // 100.
        account.findViewById<View>(R.id.im_photo).performClick()
        val request = shadowOf(account).nextStartedActivityForResult
        assertEquals(100, request.requestCode)
        // The login screen is built from the intent that AccountActivity sent, so it runs as if
        // started from there.
        val login = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()
        signIn(login, server, "13912345678")
        // Hands LoginActivity's result code back to AccountActivity as the answer to that request,
        // which must refresh the header.
        shadowOf(account).receiveResult(request.intent, shadowOf(login).resultCode, null)
        // The middle four digits are masked: 13912345678 becomes 139****5678.
        assertEquals("139****5678", phone.text.toString())
        assertEquals(View.VISIBLE, logout.visibility)

        // Sign-out clears is_login and the token at once, with no looper idling before the checks.
        logout.performClick()
        assertFalse(ConfigStore.get("is_login"))
        assertEquals("", ConfigStore.getString("login_token"))
        assertEquals("点击头像登录", phone.text.toString())
        assertEquals(View.GONE, logout.visibility)
    }
}
