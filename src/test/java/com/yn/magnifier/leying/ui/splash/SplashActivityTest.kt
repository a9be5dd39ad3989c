/*
 * Robolectric tests of SplashActivity's consent dialog and its delayed start of MainActivity, each
 * run with a StandInServer. They cover refusing and accepting consent, and the agreement links the
 * server sends into ConfigStore. The dialog's clickable spans open those links in WebActivity. A
 * CHANNEL metadata value makes the splash store fixed links without any request. Once consent is
 * stored, a start saves the keys and opens MainActivity after three seconds, unless the splash is
 * destroyed first. startUnseen is used where the main looper clock must move only as the test
 * advances it.
 */
package com.yn.magnifier.leying.ui.splash

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.storage.AgreementStorage
import app.utils.location.ConfigStore
import com.bridavel.kdksw.MainActivity
import com.welbeno.camera.HomeFragment
import com.yn.magnifier.leying.R
import core.web.common.page.WebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val server = StandInServer()
    /**
     * A getter, so each use takes the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        server.startForApp()
    }

    @After
    fun tearDown() = server.stop()

    private fun start() = Robolectric.buildActivity(SplashActivity::class.java).setup()

    // Without visible() the splash animation does not run, and the clock stays where the test sets it.
    private fun startUnseen() = Robolectric.buildActivity(SplashActivity::class.java).create().start().resume()

    private fun idleUntil(done: () -> Boolean) {
        // Up to 200 rounds of idle plus 25 ms real sleep, so the server reply can arrive; on
        // timeout it returns silently, and the asserts after it fail instead.
        repeat(200) { looper.idle(); if (done()) return; Thread.sleep(25) }
    }

    @Test
    fun firstStartDisagreeClosesWithoutMain() {
        val splash = start().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tv_disagree).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(dialog.isShowing)
        // Four seconds, longer than the three seconds the consented path waits, still start
        // nothing, and consent stays unset.
        looper.idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(AgreementStorage.getAgreementStatus())
    }

    @Test
    fun agreeStoresConsentGoesOnAndSecondStartSkipsDialog() {
        val splash = start().get()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_agree).performClick()
        assertTrue(AgreementStorage.getAgreementStatus())
        assertFalse(dialog.isShowing)
        // Three seconds after agreeing, MainActivity is started.
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        // The reset makes any dialog from the second start the latest; none appears, because
        // consent was stored.
        ShadowDialog.reset()
        start()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun linksComeFromTheServerAndTheDialogOpensThem() {
        val splash = start().get()
        // Waits for the detailed list link, then checks all four links from the server reply.
        idleUntil { ConfigStore.getString("detailed_list_agreement").isNotEmpty() }
        val base = "https://h5.protocol.example/standin/"
        assertEquals(base + "privacy.html", ConfigStore.getString("privacy_agreement"))
        assertEquals(base + "user.html", ConfigStore.getString("user_agreement"))
        assertEquals(base + "sdk_list.html", ConfigStore.getString("sdk_list_agreement"))
        assertEquals(base + "detailed_list.html", ConfigStore.getString("detailed_list_agreement"))

        val content = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_privacy_content)
        // The first clickable span in the privacy text opens the user agreement in WebActivity,
        // passing the link as EXTRA_URL.
        val links = (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        links[0].onClick(content)
        val page = shadowOf(splash).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals(base + "user.html", page.getStringExtra(WebActivity.EXTRA_URL))
    }

    @Test
    fun baiduChannelStoresFixedLinksWithoutAskingTheServer() {
        val app = RuntimeEnvironment.getApplication()
        // Sets CHANNEL in the app's manifest metadata before the splash reads it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("CHANNEL", "baidu")
        start()
        assertTrue(ConfigStore.getString("privacy_agreement").endsWith("/lyfdj/bc57ff7f5e1d488b91f67471ecdf5609.html"))
        assertTrue(ConfigStore.getString("detailed_list_agreement").endsWith("/lyfdj/30e43258fc7541edb9b37721a28d9364.html"))
        // No request reached the server, so the links come from the app itself.
        assertEquals(0, server.server.requestCount)
    }

    @Test
    fun consentedStartStoresKeysThenOpensHomeAfterThreeSeconds() {
        AgreementStorage.setAgreementStatus(true)
        val splash = startUnseen().get()
        // The keys are already stored by the time resume returns.
        assertEquals(server.ak, ConfigStore.getString("baidu_ak"))
        assertEquals(server.sk, ConfigStore.getString("baidu_sk"))
        // At 2900 ms nothing has started; the extra 100 ms crosses three seconds, MainActivity
        // opens and the splash finishes.
        looper.idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)
        looper.idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // Main opens with HomeFragment shown and the first tab selected.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().let { it.isAdded && !it.isHidden })
        assertTrue(main.findViewById<LinearLayout>(R.id.ll_one).isSelected)
    }

    @Test
    fun splashClosedEarlyNeverOpensMain() {
        AgreementStorage.setAgreementStatus(true)
        val controller = startUnseen()
        looper.idleFor(Duration.ofSeconds(1))
        // Destroying the splash after one second cancels the pending launch, so three more seconds
        // start nothing.
        controller.pause().stop().destroy()
        looper.idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
