package core.util.common

import android.content.Context
import android.content.pm.PackageManager

/** The distribution channel: the manifest's CHANNEL meta-data, or "" when absent. */
object ChannelUtil {
    fun getChannel(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL") ?: ""
}
