/*
 * Wraps one network service, fetched fresh from ServiceModule(1) in every method, in suspend calls
 * that return ApiOutcome. The six recognition methods pass token and params straight through and
 * wrap the reply as Success without checking any status. SMS, login and feedback go through
 * safeApiCall around private helpers, which treat code 200 as success and turn any other code into
 * an Error holding an IOException built from the response message.
 */
package app.data.core.repository

import com.recognition.model.BusinessLicenseResponse
import com.recognition.model.CarIdentyResponse
import com.recognition.model.FeedbackRequest
import com.recognition.model.LocationIdentyResponse
import com.recognition.model.LoginResult
import com.recognition.model.RedWineResponse
import com.recognition.model.TextIdentyResponse
import com.feature.model.result.ApiOutcome

import java.io.IOException

import app.data.response.seal.SealIdentyResponse
import app.vision.api.ServiceModule
import app.util.core.safeApiCall

class Callback {
    suspend fun businessLicense(token: String, params:HashMap<String, String>): ApiOutcome<BusinessLicenseResponse> {
        // A new ServiceModule(1) is built here, as in every method, and no instance is kept on the
        // class, so Callback holds no state between calls.
        val service = ServiceModule(1).getService()
        // The reply is wrapped as is; nothing in this method catches an exception thrown by the
        // service call, so it reaches the caller.
        return ApiOutcome.Success(service.recognizeBusinessLicense(token, params))
    }

    suspend fun carIdenty(token: String, params:HashMap<String, String>): ApiOutcome<CarIdentyResponse> {
        val service = ServiceModule(1).getService()
        return ApiOutcome.Success(service.recognizeCar(token, params))
    }

    suspend fun redWine(token: String, params:HashMap<String, String>): ApiOutcome<RedWineResponse> {
        val service = ServiceModule(1).getService()
        return ApiOutcome.Success(service.recognizeRedWine(token, params))
    }

    suspend fun locationIdenty(token: String, params:HashMap<String, String>): ApiOutcome<LocationIdentyResponse> {
        val service = ServiceModule(1).getService()
        return ApiOutcome.Success(service.recognizeLandmark(token, params))
    }

    suspend fun textIdenty(token: String, params: HashMap<String, String>): ApiOutcome<TextIdentyResponse> =
        ApiOutcome.Success(ServiceModule(1).getService().recognizeText(token, params))

    suspend fun sealIdenty(token: String, params:HashMap<String, String>): ApiOutcome<SealIdentyResponse> {
        val service = ServiceModule(1).getService()
        return ApiOutcome.Success(service.recognizeSeal(token, params))
    }

    /**
     * requestSMS already maps the response code to Success or Error; safeApiCall is given that
     * call as its lambda.
     */
    suspend fun getSMS(headers: Map<String, Any>, phone: String, from: String): ApiOutcome<Any> =
        safeApiCall { requestSMS(headers, phone, from) }

    suspend fun login(
        map: Map<String, Any>,
        phone: String,
        code: String
    ): ApiOutcome<LoginResult> = safeApiCall { requestLogin(map, phone, code) }

    suspend fun feedback(request: FeedbackRequest): ApiOutcome<String> {
        return safeApiCall { requestFeedback(request) }
    }

    private suspend fun requestFeedback(request: FeedbackRequest): ApiOutcome<String> {
        val service = ServiceModule(1).getService()
        val response = service.submitFeedback(request)
        // Only code 200 counts as success, and response.data is passed on unchanged.
        if (response.code == 200) {
            return ApiOutcome.Success(response.data)
        }
        // The message is appended with no separator, so a message "busy" gives "Failed to get
        // feedbackbusy".
        return ApiOutcome.Error(IOException("Failed to get feedback" + response.message))
    }

    private suspend fun requestSMS(headers: Map<String, Any>, phone: String, from: String): ApiOutcome<Any> {
        val service = ServiceModule(1).getService()
        val response = service.sendAuthSms(headers, phone, from)
        if (response.code == 200) {
            // an absent payload is reported as an empty string
            return ApiOutcome.Success(response.data ?: "")
        }
        // If message is null, toString() makes the exception text the word "null".
        return ApiOutcome.Error(IOException(response.message.toString()))
    }

    private suspend fun requestLogin(map: Map<String, Any>, phone: String, code: String): ApiOutcome<LoginResult> {
        val service = ServiceModule(1).getService()
        // The service takes phone and code before the header map, the reverse of this method's
        // parameter order.
        val response = service.loginByPhone(phone, code, map)
        if (response.code == 200) {
            return ApiOutcome.Success(response.data)
        }
        return ApiOutcome.Error(IOException(response.message.toString()))
    }

}
