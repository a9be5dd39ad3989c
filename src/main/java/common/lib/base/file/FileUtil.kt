package common.lib.base.file

import android.content.Context
import android.os.Environment
import java.io.File

/** A new file of the given name in the app's pictures folder (not created on disk). */
fun createImageFile(context: Context, name: String): File {
    // This is null when shared storage is unavailable, and the internal files folder is used
    // instead.
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
    // The folder is made, never the file. An existing file of that name is returned as it is.
    dir.mkdirs()
    return File(dir, name)
}

/** File creation under the names callers use; all give [createImageFile]. */
object FileUtil {
    fun createFile(context: Context, name: String): File = common.lib.base.file.createImageFile(context, name)
    fun createImageFile(context: Context, name: String): File = common.lib.base.file.createImageFile(context, name)
    fun getPhotoFile(context: Context, name: String): File = common.lib.base.file.createImageFile(context, name)
    fun newFile(context: Context, name: String): File = common.lib.base.file.createImageFile(context, name)
}
