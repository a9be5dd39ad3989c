/*
 * Reports whether the device has a connected active network.
 */
package core.common.util

import android.content.Context
import android.net.ConnectivityManager
import com.ekldld.ckdkks.AppContext

/** Network check run before the login screen's requests. */
object TopPermissionDialog {
    /**
     * activeNetworkInfo is deprecated; a null value (no network) reads as false.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean =
        (AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected == true
}
