// STAND-IN for the image compressor top.zibin:Luban, which no registry serves: only the members the
// app calls. It compresses for real: a file of at most ignoreBy KB is handed back as it is; a larger
// one is decoded at a power-of-two sample size that brings its long side to 1280 px or less, turned
// upright by its EXIF orientation and written as a JPEG (quality 60) into the cache folder. The work
// runs on a thread of its own; the listener is called on the main thread.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

interface OnCompressListener {
    fun onStart()
    fun onSuccess(file: File)
    fun onError(e: Throwable)
}

class Luban private constructor() {

    class Builder(private val context: Context) {
        private var path: String? = null
        private var ignoreKb = 100
        private var listener: OnCompressListener? = null

        fun load(path: String) = apply { this.path = path }

        fun ignoreBy(sizeKb: Int) = apply { ignoreKb = sizeKb }

        fun setCompressListener(listener: OnCompressListener) = apply { this.listener = listener }

        fun launch() {
            val main = Handler(Looper.getMainLooper())
            main.post { listener?.onStart() }
            thread {
                val result = runCatching { compress(File(path!!)) }
                main.post { result.fold({ listener?.onSuccess(it) }, { listener?.onError(it) }) }
            }
        }

        private fun compress(source: File): File {
            if (source.length() <= ignoreKb * 1024L) return source
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(source.path, options)
            var sample = 1
            while (maxOf(options.outWidth, options.outHeight) / sample > 1280) sample *= 2
            options.inJustDecodeBounds = false
            options.inSampleSize = sample
            var bitmap = BitmapFactory.decodeFile(source.path, options) ?: throw IOException("not an image: $source")
            val degrees = when (ExifInterface(source.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
            if (degrees != 0) {
                val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            val dir = File(context.cacheDir, "luban_disk_cache").apply { mkdirs() }
            val out = File.createTempFile(System.currentTimeMillis().toString(), ".jpg", dir)
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it) }
            bitmap.recycle()
            return out
        }
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = Builder(context)
    }
}
