package app.permissions.rx

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runtime permission check and request (also reached as PermissionChecker). request() asks the
 * system for the permissions through the activity's result registry and, once the answer is back,
 * emits one [Permission] for them all, granted only when every one is.
 */
class CountdownListener(private val activity: Activity) {

    class Permission(val name: String, val granted: Boolean)

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The activity must be a ComponentActivity, or the cast throws when the Observable is
     * subscribed.
     */
    fun request(vararg permissions: String): Observable<Permission> = Observable.create { emitter ->
        val registry = (activity as ComponentActivity).activityResultRegistry
        var launcher: ActivityResultLauncher<Array<String>>? = null
        // A fresh key for each request stops overlapping requests from replacing each other's
        // callback. The launcher unregisters once the answer arrives, so the registry keeps none
        // of them.
        launcher = registry.register("permissions#" + keys.incrementAndGet(),
            ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher?.unregister()
            // A permission missing from the result falls back to its current grant state. name is
            // the comma-joined list, e.g. "a, b". With no permissions all() is true, so the
            // emission is granted.
            emitter.onNext(Permission(permissions.joinToString(), permissions.all { result[it] ?: hasPermission(it) }))
            emitter.onComplete()
        }
        launcher.launch(arrayOf(*permissions))
    }

    private companion object {
        val keys = AtomicInteger()
    }
}
