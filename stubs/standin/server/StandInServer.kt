// STAND-IN: replaces the app's own server (paths ntyyap/agmbrv/...) and, as a plain stand-in, the
// recognition/translation server (oauth/2.0/token, rest/2.0/..., file/2.0/mt/pictrans/v1). Served
// by OkHttp's MockWebServer on 127.0.0.1; protocol list and config entries come from
// standin-data.json beside this file.
package standin.server

import app.utils.location.ConfigStore
import app.vision.api.BaseServiceModule
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random

class StandInServer(val ak: String = "standin-ak", val sk: String = "standin-sk") : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    val feedback = mutableListOf<JsonObject>()
    val smsCodes = mutableMapOf<String, String>()
    private val touristTokens = mutableMapOf<String, String>()
    private val loginTokens = mutableMapOf<String, String>()
    private val accessTokens = mutableSetOf<String>()
    private val gson = Gson()
    private val data = JsonParser.parseReader(
        javaClass.getResourceAsStream("standin-data.json")!!.reader()
    ).asJsonObject

    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString()
    }

    /** Starts the server and points the app's settings (base URLs, key service) at it. */
    fun startForApp(port: Int = 0): String = start(port).also { url ->
        ConfigStore.put(BaseServiceModule.KEY_APP, url)
        ConfigStore.put(BaseServiceModule.KEY_RECOGNITION, url)
        ConfigStore.put("key_service_ak", ak)
        ConfigStore.put("key_service_sk", sk)
    }

    fun stop() = server.shutdown()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val bytes = request.body.readByteArray()
        val body = bytes.decodeToString()
        val path = url.encodedPath.removePrefix("/ntyyap/agmbrv/")
        return when (path) {
            "feedback/add.json" -> {
                val req = JsonParser.parseString(body).asJsonObject
                if (req.get("content")?.takeIf { !it.isJsonNull }?.asString.isNullOrBlank()) reply(400, "反馈内容不能为空")
                else { feedback.add(req); println("[stand-in] feedback stored: $req"); reply(200, "提交成功", "提交成功") }
            }
            "user/sendAuthSms.json" -> {
                val phone = url.queryParameter("phoneNumber").orEmpty()
                if (!phone.matches(Regex("1\\d{10}"))) reply(400, "手机号格式错误")
                else {
                    val code = Random.nextInt(10000).toString().padStart(4, '0')
                    smsCodes[phone] = code
                    println("[stand-in] SMS code for $phone (${url.queryParameter("from")}): $code")
                    reply(200, "发送成功")
                }
            }
            "user/touristsRegisterOrGetInfo.json" -> {
                val known = JsonParser.parseString(body).asJsonObject.get("token")?.asString
                val device = request.getHeader("reqimei").orEmpty()
                val token = known?.takeIf { it in touristTokens.values || it in loginTokens.values }
                    ?: touristTokens.getOrPut(device) { "tourist-" + UUID.randomUUID() }
                reply(200, "success", mapOf("token" to token))
            }
            "user/phoneLoginAccount.json" -> {
                val phone = url.queryParameter("phoneNumber").orEmpty()
                val token = request.getHeader("token")
                when {
                    token == null || (token !in touristTokens.values && token !in loginTokens.values) -> reply(401, "token过期")
                    smsCodes[phone] == null || smsCodes[phone] != url.queryParameter("code") -> reply(400, "验证码错误")
                    else -> {
                        smsCodes.remove(phone)
                        reply(200, "登录成功", mapOf("token" to loginTokens.getOrPut(phone) { "user-" + UUID.randomUUID() }))
                    }
                }
            }
            "protocol/config/getConfig.json" -> reply(200, "success", data.get("protocols"))
            "configInfo/list.json" -> {
                val key = JsonParser.parseString(body).asJsonObject.get("configKey")?.asString
                val entry = data.getAsJsonObject("configs").getAsJsonObject(key ?: "")
                if (entry == null) reply(404, "配置不存在")
                else reply(200, "success", mapOf("configValue" to gson.toJson(entry.get("configValue")), "status" to entry.get("status").asInt))
            }
            "/oauth/2.0/token" -> {
                if (url.queryParameter("client_id") == ak && url.queryParameter("client_secret") == sk) {
                    val token = "standin-" + UUID.randomUUID()
                    accessTokens.add(token)
                    // The token stays in accessTokens for the server's lifetime and never lapses
                    // here. The real service stops accepting a token once its expires_in seconds
                    // (30 days) have passed. Because accessTokens lives only in memory, a
                    // restarted server rejects every earlier token with error 110.
                    json(200, mapOf("access_token" to token, "expires_in" to 2592000))
                } else json(401, mapOf("error" to "invalid_client", "error_description" to "unknown client id"))
            }
            "/file/2.0/mt/pictrans/v1" -> translate(request, url.queryParameter("access_token"), bytes)
            else -> if (path.startsWith("/rest/2.0/")) recognize(path.substringAfterLast('/'), url.queryParameter("access_token"), body)
            else MockResponse().setResponseCode(404)
        }
    }

    /** landmark, car, business_license, redwine, seal: one item derived from the image's size and colour;
     *  general_basic (text): one line of words derived the same way. */
    private fun recognize(kind: String, token: String?, body: String): MockResponse {
        if (token !in accessTokens) return json(200, mapOf("error_code" to 110, "error_msg" to "Access token invalid"))
        val form = body.split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val image = form["image"]?.let { runCatching { ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(it))) }.getOrNull() }
            ?: return json(200, mapOf("error_code" to 216201, "error_msg" to "image format error"))
        val (r, g, b) = averageColour(image)
        val colour = when (maxOf(r, g, b)) { r -> "红色"; g -> "绿色"; else -> "蓝色" }
        val thing = mapOf("landmark" to "地标", "car" to "车辆", "business_license" to "营业执照", "redwine" to "红酒", "seal" to "印章")[kind]
        val name = "$colour$thing ${image.width}x${image.height}"
        if (kind == "general_basic") return json(200, mapOf("log_id" to System.nanoTime(), "words_result_num" to 1,
            "words_result" to listOf(mapOf("words" to "${colour}文字 ${image.width}x${image.height}"))))
        val score = (maxOf(r, g, b) / 255.0 * 1000).toInt() / 1000.0
        // Every kind but general_basic gets the same shape here: a result list holding one name
        // and score. The real business_license endpoint is an OCR service that answers with
        // words_result fields instead. The real landmark endpoint answers with a result object
        // that holds the landmark's name.
        return json(200, mapOf("log_id" to System.nanoTime(), "result" to listOf(mapOf("name" to name, "score" to score))))
    }

    /** Translated picture: the uploaded image with its colours inverted, as Base64 PNG. */
    private fun translate(request: RecordedRequest, token: String?, body: ByteArray): MockResponse {
        if (token !in accessTokens) return json(200, mapOf("error_code" to 110, "error_msg" to "Access token invalid"))
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')
                parts[name] = part.body.readByteArray()
            }
        }
        val image = parts["image"]?.let { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }
            ?: return json(200, mapOf("error_code" to 69003, "error_msg" to "image format error"))
        val out = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) for (y in 0 until image.height) out.setRGB(x, y, image.getRGB(x, y).inv() and 0xFFFFFF)
        val png = ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray()
        val data = mapOf("from" to parts["from"]?.decodeToString(), "to" to parts["to"]?.decodeToString(),
            "pasteImg" to Base64.getEncoder().encodeToString(png))
        return json(200, mapOf("error_code" to 0, "error_msg" to "success", "data" to data))
    }

    private fun averageColour(image: BufferedImage): Triple<Int, Int, Int> {
        var r = 0L; var g = 0L; var b = 0L
        for (x in 0 until image.width) for (y in 0 until image.height) {
            val p = image.getRGB(x, y); r += p shr 16 and 0xFF; g += p shr 8 and 0xFF; b += p and 0xFF
        }
        val n = image.width.toLong() * image.height
        return Triple((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
    }

    private fun reply(code: Int, message: String, data: Any? = null) =
        json(200, mapOf("code" to code, "message" to message, "data" to data))

    private fun json(status: Int, body: Any) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    companion object {
        /** Runs the server alone on 127.0.0.1 (port from the first argument, else 8090) until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = StandInServer()
            println("[stand-in] serving at ${standIn.start(args.firstOrNull()?.toInt() ?: 8090)}" +
                " (settings base_url_app / base_url_recognition; keys ${standIn.ak} / ${standIn.sk})")
        }
    }
}
