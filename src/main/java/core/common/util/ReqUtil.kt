package core.common.util

import android.provider.Settings
import app.utils.location.ConfigStore
import com.ekldld.ckdkks.AppContext
import java.util.UUID

/** The device id sent with requests: ANDROID_ID, else a random id kept in ConfigStore. */
object ReqUtil {
    fun getUniqueDeviceId(): String {
        val androidId = Settings.Secure.getString(AppContext.context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId
        // The random id is made once and stored, so later calls return the same one while the
        // store keeps it.
        return ConfigStore.getString("device_id").ifEmpty {
            UUID.randomUUID().toString().also { ConfigStore.put("device_id", it) }
        }
    }

    fun getDeviceId(): String = getUniqueDeviceId()
}
