/*
 * Reads versionName from the package manager; a missing name gives an empty string.
 */
package core.util.common

import com.ekldld.ckdkks.AppContext

/** The installed app's versionName. */
object AppVersion {
    fun getCurrentVersion(): String = AppContext.context.let {
        it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
    }

    fun getAppVersion(): String = getCurrentVersion()
}
