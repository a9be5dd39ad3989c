package app.vision.api

import app.data.response.seal.SealIdentyResponse
import com.network.base.ApiResponse
import com.recognition.model.BusinessLicenseResponse
import com.recognition.model.CarIdentyResponse
import com.recognition.model.ConfigInfoRequest
import com.recognition.model.FeedbackRequest
import com.recognition.model.LocationIdentyResponse
import com.recognition.model.LoginResult
import com.recognition.model.ProtocolConfig
import com.recognition.model.RedWineResponse
import com.recognition.model.TextIdentyResponse
import com.recognition.model.TranslationResponse
import com.recognition.model.VersionInfo

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * API 服务
 */
interface ApiService {

    // ========================================================================
    // 基础服务 (ntyyap/agmbrv/*)
    // ========================================================================

    /**
     * 提交意见反馈
     */
    @POST("ntyyap/agmbrv/feedback/add.json")
    suspend fun submitFeedback(
        @Body request: FeedbackRequest
    ): ApiResponse<String>

    /**
     * 发送手机验证码
     */
    @POST("ntyyap/agmbrv/user/sendAuthSms.json")
    suspend fun sendAuthSms(
        @HeaderMap params: Map<String, @JvmSuppressWildcards Any>,
        @Query("phoneNumber") phoneNumber: String,
        @Query("from") from: String
    ): ApiResponse<Any?>

    /**
     * 通过验证码登录
     */
    @POST("ntyyap/agmbrv/user/phoneLoginAccount.json")
    suspend fun loginByPhone(
        @Query("phoneNumber") phoneNumber: String,
        @Query("code") code: String,
        @HeaderMap params: Map<String, @JvmSuppressWildcards Any>
    ): ApiResponse<LoginResult>

    /**
     * 游客注册或获取信息
     */
    @POST("ntyyap/agmbrv/user/touristsRegisterOrGetInfo.json")
    suspend fun registerTourist(
        @Body params: Map<String, @JvmSuppressWildcards Any>,
        @Header("reqimei") reqimei: String
    ): ApiResponse<LoginResult>

    /**
     * 获取协议配置列表
     */
    @POST("ntyyap/agmbrv/protocol/config/getConfig.json")
    suspend fun getConfig(): ApiResponse<List<ProtocolConfig>>

    /**
     * 获取配置信息列表
     */
    @POST("ntyyap/agmbrv/configInfo/list.json")
    suspend fun listConfigInfo(
        @Body request: ConfigInfoRequest
    ): ApiResponse<VersionInfo>

    // ========================================================================
    // OAuth2 基础服务 (oauth/2.0/*)
    // ========================================================================

    /**
     * 获取 OAuth Access Token
     */
    @POST("oauth/2.0/token")
    suspend fun fetchOAuthToken(
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Any?

    // ========================================================================
    // 图像识别 (Image Identy)
    // ========================================================================

    /**
     * 地标识别
     */
    @FormUrlEncoded
    @POST("https://aip.baidubce.com/rest/2.0/image-classify/v1/landmark")
    suspend fun recognizeLandmark(
        @Query("access_token") accessToken: String,
        @FieldMap params: HashMap<String, String>
    ): LocationIdentyResponse

    /**
     * 车辆识别
     */
    @FormUrlEncoded
    @POST("https://aip.baidubce.com/rest/2.0/image-classify/v1/car")
    suspend fun recognizeCar(
        @Query("access_token") accessToken: String,
        @FieldMap params: HashMap<String, String>
    ): CarIdentyResponse

    /**
     * 营业执照识别
     */
    @FormUrlEncoded
    @POST("https://aip.baidubce.com/rest/2.0/ocr/v1/business_license")
    suspend fun recognizeBusinessLicense(
        @Query("access_token") accessToken: String,
        @FieldMap params: HashMap<String, String>
    ): BusinessLicenseResponse

    /**
     * 红酒识别
     */
    @FormUrlEncoded
    @POST("https://aip.baidubce.com/rest/2.0/image-classify/v1/redwine")
    suspend fun recognizeRedWine(
        @Query("access_token") accessToken: String,
        @FieldMap params: HashMap<String, String>
    ): RedWineResponse

    /**
     * 印章识别
     */
    @FormUrlEncoded
    @POST("https://aip.baidubce.com/rest/2.0/ocr/v1/seal")
    suspend fun recognizeSeal(
        @Query("access_token") accessToken: String,
        @FieldMap params: HashMap<String, String>
    ): SealIdentyResponse

    /**
     * 文字识别
     */
    @FormUrlEncoded
    @POST("https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic")
    suspend fun recognizeText(
        @Query("access_token") accessToken: String,
        @FieldMap params: HashMap<String, String>
    ): TextIdentyResponse

    // ========================================================================
    // 图像翻译 (Image Translate)
    // ========================================================================

    /**
     * 图像翻译 - 上传图片并返回图片中文字翻译结果
     *
     * @param accessToken 通过 OAuth 的 access_token
     * @param params 语言信息参数
     * @param image 图像内容
     */
    @Multipart
    @POST("https://aip.baidubce.com/file/2.0/mt/pictrans/v1")
    suspend fun translateImage(
        @Query("access_token") accessToken: String,
        @PartMap params: HashMap<String, RequestBody>,
        @Part image: MultipartBody.Part?
    ): ApiResponse<TranslationResponse>
}
