package core.util.common

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.ekldld.ckdkks.AppContext

/** Leaves the app: closes its tasks, then ends its process. */
object PermissionHelper {
    fun getInstance(): PermissionHelper = this

    fun exitApp() {
        val manager = AppContext.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The tasks are removed first, so none stays in recents after the process ends.
        manager.appTasks.forEach { it.finishAndRemoveTask() }
        Process.killProcess(Process.myPid())
    }
}
