package compressor.core.util

import android.content.Context
import java.io.File
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/** Told when a compression starts, ends with a file, or fails. */
interface DownloadListener {
    fun onStart()
    fun handleCompressedFile(file: File)
    fun onError(throwable: Throwable)
}

/** The compressor under the names PhotoDownloadLoop uses: Luban, setQuality being its ignoreBy size (KB). */
object ImageCompressor {
    fun with(context: Context) = Builder(Luban.with(context))

    class Builder(private val luban: Luban.Builder) {
        fun load(path: String) = apply { luban.load(path) }

        fun setQuality(sizeKb: Int) = apply { luban.ignoreBy(sizeKb) }

        fun setListener(listener: DownloadListener) = apply {
            luban.setCompressListener(object : OnCompressListener {
                override fun onStart() = listener.onStart()
                override fun onSuccess(file: File) = listener.handleCompressedFile(file)
                override fun onError(e: Throwable) = listener.onError(e)
            })
        }

        fun start() = luban.launch()
    }
}
