/*
 * Holds top-level Android helpers: a permission flow, bitmap rotation, watermarking and JPEG
 * saving, file copy, and phone-number checks and masking. checkPermission picks one of three
 * paths. On Android 11 and later, types 0 and 1 get the all-files-access request. Otherwise, if
 * every permission is already granted, the callback runs at once; if not, the app prompts for them
 * or shows a guide dialog. A ConfigStore boolean keyed by permissionDesc records that the user has
 * already been through the prompt, so later calls with the same key skip straight to the guide.
 * addWatermark and the first rotateBitmap can recycle their input bitmap, so callers must keep
 * only the returned one.
 */
package app.cookies.util

import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.ekldld.ckdkks.AppContext
import com.yn.magnifier.leying.R

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.regex.Matcher
import java.util.regex.Pattern

import app.ui.dialog.PermissionDescriptionDialog
import app.ui.dialog.PermissionGuideDialog
import app.ui.dialog.PermissionRequestDialog

import app.utils.location.ConfigStore
import app.Checks.util.DimenUtil
import app.permissions.rx.CountdownListener

// 主线程 Handler
private val mainHandler = Handler(Looper.getMainLooper())
private val uiHandler = Handler(Looper.getMainLooper())
private val delayHandler = Handler(Looper.getMainLooper())
private val taskHandler = Handler(Looper.getMainLooper())

val CAMERA_PERMISSIONS = arrayOf(
    permission.CAMERA
)
val STORAGE_PERMISSIONS = arrayOf(
    permission.WRITE_EXTERNAL_STORAGE,
    permission.READ_EXTERNAL_STORAGE
)
/**
 * ACCESS_LOCATION_EXTRA_COMMANDS is a normal permission granted at install, so it never holds back
 * areAllPermissionsGranted; only the two location permissions need the user.
 */
val LOCATION_PERMISSIONS = arrayOf(
    permission.ACCESS_COARSE_LOCATION,
    permission.ACCESS_FINE_LOCATION,
    permission.ACCESS_LOCATION_EXTRA_COMMANDS
)

/**
 * Each of these four helpers invokes onComplete at once and checks nothing on the Activity; a null
 * callback makes them do nothing.
 */
fun Activity.runIfActivity(onComplete: (() -> Unit)?) {
    onComplete?.invoke()
}

fun Activity.runIfAlive(onComplete: (() -> Unit)?) {
    onComplete?.invoke()
}

fun Activity.runIfReady(onComplete: (() -> Unit)?) {
    onComplete?.invoke()
}

fun Activity.runIfAttached(onComplete: (() -> Unit)?) {
    onComplete?.invoke()
}

@SuppressLint("CheckResult")
fun FragmentActivity.checkPermission(
    permissions: Array<String>,
    permissionType: Int = 0,
    permissionDesc: String,
    requestCode: Int = -1,
    onComplete: (() -> Unit)? = null
) {

    // For types 0 and 1 on Android 11 and later, `permissions` is never checked. onComplete runs
    // only when all-files access is already held. Otherwise the dialog is shown and the outcome
    // arrives through the activity result carrying requestCode.
    if(permissionType == 0 || permissionType == 1) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(!Environment.isExternalStorageManager()) {
                    val requestDialog = PermissionRequestDialog(this, permissionType)
                    requestDialog.setCallback(object : PermissionRequestDialog.Callback() {
                        override fun onAccepted() {
                            // Sets the same permissionDesc flag that is read below, so the next
                            // call with this key goes straight to the guide dialog.
                            ConfigStore.put(permissionDesc, true)
                        }

                        override fun onOpenSettings() {
                            val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                            startActivityForResult(intent, requestCode)
                        }
                    })
                    requestDialog.show()
                } else {
                    onComplete?.invoke()
                }
                return
            }
        }
    }

    if(areAllPermissionsGranted(*permissions)) {
        onComplete?.invoke()
    } else if(!ConfigStore.get(permissionDesc)) {
        val topDialog = PermissionDescriptionDialog(this, permissionType)
        topDialog.show()
        // One combined result for all the permissions: onComplete runs once, or the guide shows.
        CountdownListener(this)
            .request(*permissions)
            .subscribe { permission ->
                if(permission.granted) {
                    topDialog.dismiss()
                    onComplete?.invoke()
                } else {
                    // After a denial the flag is set, so the next call with this key skips the
                    // system request and uses the last branch.
                    ConfigStore.put(permissionDesc, true)
                    PermissionGuideDialog(this, permissionType).apply {
                        show()
                        // The description dialog stays up under the guide and closes only when the
                        // guide is dismissed.
                        setOnDismissListener { topDialog.dismiss() }
                    }
                }
            }
    } else {
        // This branch is reached once the flag is set. Only the guide is shown and onComplete is
        // not called.
        PermissionGuideDialog(this, permissionType).apply {
            show()
            setOnDismissListener { }
        }
    }

}

/**
 * all() on an empty array is true, so an empty permission list completes immediately.
 */
fun areAllPermissionsGranted(vararg permissions: String): Boolean {
    return permissions.all {
        isPermissionGranted(it)
    }
}

fun isPermissionGranted(permission: String): Boolean {
    // Below Android 6 permissions are granted at install, so this returns true without asking
    // ContextCompat.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(
        AppContext.context, permission
    ) == PackageManager.PERMISSION_GRANTED
}

fun isLoggedIn(): Boolean {
    return ConfigStore.get("is_login")
}

fun View.hideKeyboard() {
    val imm: InputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun <T : View> T.setOnClickAction(block: (T) -> Unit) {
    setOnClickListener {
        // The listener is set on this view only, so the unchecked cast of `it` to T gets back the
        // receiver.
        block.invoke(it as T)
    }
}

fun Activity.bindHeader(viewGroup: ViewGroup, type: Int = 0) {

}

fun Activity.bindFooter(viewGroup: ViewGroup, type: Int = 0) {

}

//复制文件
fun copyFile(fromFile: String?, toFile: String?): Int {
    return try {
        FileInputStream(fromFile).use { inputStream: InputStream ->
            FileOutputStream(toFile).use { out: OutputStream ->
                val buf = ByteArray(1024)
                var len: Int
                // read returns -1 at end of stream, and only the len bytes actually read are
                // written each pass.
                while (inputStream.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
            }
        }
        // Returns 0 on success and -1 on any failure; the streams are closed either way, and on
        // failure the target may hold a partial copy.
        0
    } catch (e: Exception) {
        -1
    }
}

/**
 * Returns 0 when there is no orientation tag, for mirrored or transposed orientations, and when
 * reading throws IOException. A null path throws from the !! instead.
 */
fun getExifRotation(path: String?): Int {
    var rotation = 0
    try {
        val exif = ExifInterface(path!!)
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return rotation
}

/**
 * bitmap must be non-null. When createBitmap returns a new object, the source is recycled. For
 * example, 90 degrees on a 400x300 bitmap gives a 300x400 result and recycles the original.
 */
fun rotateBitmap(degree: Int, bitmap: Bitmap?): Bitmap? {
    val matrix = Matrix()
    matrix.postRotate(degree.toFloat())
    val tmp = Bitmap.createBitmap(
        bitmap!!, 0, 0,
        bitmap.width, bitmap.height, matrix, true
    )
    //创建一个新的Bitmap，大小一样
    //新图与原图不同时回收原图
    if (tmp !== bitmap && !bitmap.isRecycled) {
        bitmap.recycle()
    }
    return tmp
}

/**
 * Arguments come in the reverse order here. A null bitmap is returned as is, and the source is
 * never recycled.
 */
fun rotateBitmap(bitmap: Bitmap?, degree: Int): Bitmap? {
    return if (null != bitmap) {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val tmp = Bitmap.createBitmap(
            bitmap, 0, 0,
            bitmap.width, bitmap.height, matrix, true
        )
        //创建一个新的Bitmap，大小一样
        tmp
    } else {
        bitmap
    }
}

//给图片添加水印
fun addWatermark(context: Context, mbitmap: Bitmap, text: String): Bitmap? {
    val sourceWidth = mbitmap.width
    // 设置有水印图片的高度
    val sourceHeight = mbitmap.height
    val mConfig = mbitmap.config
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = context.resources.getColor(R.color.colorWhite)
    paint.textSize = DimenUtil.sp(14f)
    paint.isAntiAlias = true
    // Draws onto a mutable copy, because a Canvas needs a mutable bitmap and the source may be
    // immutable.
    val retBitmap = mbitmap.copy(mConfig, true)

    val canvas = Canvas(retBitmap)
    // 旋转画布
    canvas.save()
    // 旋转的角度依情况可以调整
    canvas.rotate(-30f)
    val textWidth = paint.measureText(text)
    if (sourceHeight > sourceWidth) {
        // Rows start at height/10 and step by 80 + height/10. For a 600x1000 bitmap that gives y =
        // 100, 280, 460, 640, 820, 1000, six rows in all.
        var i = sourceHeight / 10
        var j = 0
        while (i <= sourceHeight) {
            // 奇数行错开一个文字宽度
            var k = -sourceWidth.toFloat() + (j % 2) * textWidth
            while (k < sourceWidth) {
                canvas.drawText(
                    text, k,
                    (i + 0).toFloat(), paint
                )
                // Stepping by twice the text width leaves a one-word gap, which the staggered odd
                // rows fill.
                k += 2 * textWidth
            }
            i = i + 80 + sourceHeight / 10
            j++
        }
    } else {
        var i = sourceHeight / 10
        var j = 0
        // This branch differs only in bounding rows by the width. For a 1000x600 bitmap, rows fall
        // at y = 60, 200, …, 900, seven rows.
        while (i <= sourceWidth) {
            // 奇数行错开一个文字宽度
            var k = -sourceWidth.toFloat() + (j % 2) * textWidth
            while (k < sourceWidth) {
                canvas.drawText(
                    text, k,
                    (i + 0).toFloat(), paint
                )
                k += 2 * textWidth
            }
            i = i + 80 + sourceHeight / 10
            j++
        }
    }
    // The source is recycled here, so callers must use only the returned copy afterwards.
    mbitmap.recycle() //回收图片
    canvas.restore()
    return retBitmap
}

//保存图片为JPEG文件
fun saveBitmap(bm: Bitmap, file: File?): Boolean {
    // Writes at JPEG quality 100. Returns false when FileNotFoundException or IOException is
    // thrown.
    try {
        FileOutputStream(file).use { fos ->
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
        }
        return true
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
    }
    return false
}

//校验手机号码
fun isValidPhone(mobile: String?): Boolean {
    return try {
        // Matches 11 digits where the first is 1 and the second is 3–9: "13812345678" passes and
        // "12812345678" fails. A null input throws inside matcher and is caught, giving false.
        val p: Pattern = Pattern.compile("^1[3-9]\\d{9}$")
        val m: Matcher = p.matcher(mobile)
        m.matches()
    } catch (e: Exception) {
        false
    }
}

//手机号中间四位打码
fun maskPhone(phoneNumber: String): String {
    return try {
        var mobile = phoneNumber
        // Needs at least 7 characters; shorter input throws and gives "". For example,
        // "13812345678" becomes "138****5678".
        val mobileOld = mobile.substring(3, 7)
        // Replacing the four-character slice within itself always yields exactly "****".
        val mobileNew = mobileOld.replace(mobileOld, "****")
        mobile = mobile.substring(0, 3) + mobileNew + mobile.substring(7)
        mobile
    } catch (e: Exception) {
        ""
    }
}

// The same helpers under the other forms callers use.
fun getCameraPermissions(): Array<String> = CAMERA_PERMISSIONS

fun getStoragePermissions(): Array<String> = STORAGE_PERMISSIONS

fun getPermissionHandler(): Array<String> = LOCATION_PERMISSIONS

/**
 * Leaves requestCode at its default of -1.
 */
fun checkAndRequest(activity: FragmentActivity, permissions: Array<String>, permissionType: Int,
                    permissionDesc: String, onComplete: (() -> Unit)?) =
    activity.checkPermission(permissions, permissionType, permissionDesc, onComplete = onComplete)

fun runAfterCheck(activity: Activity, onComplete: (() -> Unit)?) = activity.runIfActivity(onComplete)

fun runOnUi(activity: Activity, block: () -> Unit) = activity.runOnUiThread(block)

fun showAd(activity: Activity, viewGroup: ViewGroup, type: Int = 0) = activity.bindHeader(viewGroup, type)

/**
 * The extension compiles to the same static JVM signature as saveBitmap(Bitmap, File?), so it
 * needs a distinct JVM name.
 */
@JvmName("saveBitmapTo")
fun Bitmap.saveBitmap(file: File?): Boolean = saveBitmap(this, file)
