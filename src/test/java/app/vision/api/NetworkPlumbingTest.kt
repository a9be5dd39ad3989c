/*
 * Runs service calls against two StandInServer instances. app serves the app's own API and
 * recognition serves the recognition API, whose address goes into ConfigStore under
 * BaseServiceModule.KEY_RECOGNITION before any call. The first test counts requests per server to
 * check that each ServiceModule type and each Callback call reaches the right one. The second
 * checks that a refusal and a stopped server come back as ApiOutcome.Error values.
 */
package app.vision.api

import app.data.core.repository.Callback
import app.utils.location.ConfigStore
import com.feature.model.result.ApiOutcome
import com.google.gson.Gson
import com.recognition.model.FeedbackRequest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import java.awt.image.BufferedImage

@RunWith(RobolectricTestRunner::class)
class NetworkPlumbingTest {
    private val app = StandInServer()
    private val recognition = StandInServer()

    @Before
    fun setUp() {
        app.startForApp()
        // Stored before any ServiceModule is built, so recognition calls read this server's value
        // from ConfigStore.
        ConfigStore.put(BaseServiceModule.KEY_RECOGNITION, recognition.start())
    }

    @After
    fun tearDown() {
        app.stop()
        recognition.stop()
    }

    @Test
    fun eachTypeAndAbsoluteUrlReachItsOwnServer() = runBlocking {
        // Type 1 goes to the app server, which then has counted one request.
        val protocols = ServiceModule(1).getService().getConfig()
        assertEquals(200, protocols.code)
        assertEquals(1, app.server.requestCount)

        val map = hashMapOf<String, Any>("grant_type" to "client_credentials", "client_id" to recognition.ak, "client_secret" to recognition.sk)
        // Type 3 fetches an OAuth token with the recognition server's ak and sk. The reply is
        // turned back into JSON with Gson so that its access_token field can be read.
        val token = JSONObject(Gson().toJson(ServiceModule(3).getService().fetchOAuthToken(map))).getString("access_token")
        // A 4x2 image in a single red; the expected result name carries both the colour and the
        // size.
        val red = BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 4) for (y in 0 until 2) setRGB(x, y, 0xE01010) }
        val png = ByteArrayOutputStream().also { ImageIO.write(red, "png", it) }.toByteArray()
        val car = Callback().carIdenty(token, hashMapOf("image" to Base64.getEncoder().encodeToString(png)))
        assertEquals("红色车辆 4x2", (car as ApiOutcome.Success).data!!.result!![0].name)
        // Counted after all calls: app still at 1 and recognition at 2 (token plus car), so
        // neither recognition call went to the app server.
        assertEquals(1, app.server.requestCount)
        assertEquals(2, recognition.server.requestCount)
    }

    @Test
    fun serverRefusalAndDeadServerBecomeErrors() = runBlocking {
        // Content of a single space is turned down, and the reply's message ends up in the Error's
        // exception.
        val refused = Callback().feedback(FeedbackRequest().apply { content = " " }) as ApiOutcome.Error
        assertTrue(refused.exception.message!!.contains("反馈内容不能为空"))
        // With the app server stopped, getSMS cannot connect and must still return an Error.
        app.stop()
        assertTrue(Callback().getSMS(emptyMap(), "13800000000", "login") is ApiOutcome.Error)
    }
}
