package common.tools.ext

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Storage helpers of the magnifier's capture: the shared storage root and a Uri's file path. */
object DrawableUtil {

    @Suppress("DEPRECATION")
    fun getRootDirectory(): File = Environment.getExternalStorageDirectory()

    /** The file path behind a file:// Uri, or the DATA column of a content:// Uri; "" if none. */
    fun getFilePath(context: Context, uri: Uri?): String {
        if (uri == null) return ""
        // A Uri without a scheme is taken as a plain path.
        if (uri.scheme == null || uri.scheme == "file") return uri.path.orEmpty()
        // A null cursor, no row, or a null value all give "".
        return context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0).orEmpty() else ""
        } ?: ""
    }
}
