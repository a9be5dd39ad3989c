package app.data.remote.repository

import android.app.Activity
import app.utils.location.ConfigStore
import app.vision.api.ServiceModule
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The token step before a recognition call: asks the recognition server for an access token with
 * the stored keys (baidu_ak / baidu_sk, OAuth client credentials) and hands it to the listener on
 * the main thread; the recognition call then goes to that token ("url").
 */
object MainRepository {

    interface UploadListener {
        fun onSuccess(url: String?)

        fun onError(e: Exception) {}
    }

    fun uploadImage(activity: Activity, file: File?, listener: UploadListener) {
        // Launched on the main dispatcher, so onSuccess and onError both arrive on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            val token = try {
                // A key that isn't stored reads as an empty string (ConfigStore.getString), and
                // the request is still sent.
                val keys = hashMapOf<String, Any>("grant_type" to "client_credentials",
                    "client_id" to ConfigStore.getString("baidu_ak"), "client_secret" to ConfigStore.getString("baidu_sk"))
                // The reply is turned back into JSON so access_token can be read whatever type
                // fetchOAuthToken returns. A reply without access_token throws and ends in
                // onError.
                JSONObject(Gson().toJson(ServiceModule(3).getService().fetchOAuthToken(keys))).getString("access_token")
            } catch (e: Exception) {
                // Returning from launch here means onSuccess never runs after an error.
                return@launch listener.onError(e)
            }
            listener.onSuccess(token)
        }
    }
}
