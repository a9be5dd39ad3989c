/*
 * Forwards each call unchanged to an extension or top-level function of app.cookies.util, so
 * Java-style callers can reach them through one object. The four permission guards all end in the
 * same runIfActivity call.
 */
package app.cookies

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import app.cookies.util.bindHeader
import app.cookies.util.runIfActivity
import java.io.File

/** Permission guards, container hooks, bitmap saving and watermarking of app.cookies.util, as object members. */
object LocationHelper {
    /**
     * A null activity makes the call a no-op that returns null, and the block is not run here.
     */
    fun withPermission(activity: Activity?, block: () -> Unit) = activity?.runIfActivity(block)
    fun withStoragePermission(activity: Activity?, block: () -> Unit) = activity?.runIfActivity(block)
    fun runAfterCheck(activity: Activity, block: () -> Unit) = activity.runIfActivity(block)
    fun runWithCheck(activity: Activity, block: () -> Unit) = activity.runIfActivity(block)
    fun setupContainer(activity: Activity, container: ViewGroup, type: Int) = activity.bindHeader(container, type)
    fun showGuide(activity: Activity, container: ViewGroup) = activity.bindHeader(container)
    /**
     * The full package name is needed because a plain saveBitmap(...) call would resolve to this
     * member itself rather than the top-level function.
     */
    fun saveBitmap(bitmap: Bitmap, file: File?): Boolean = app.cookies.util.saveBitmap(bitmap, file)
    fun addWatermark(context: Context, bitmap: Bitmap, text: String): Bitmap? = app.cookies.util.addWatermark(context, bitmap, text)
}
