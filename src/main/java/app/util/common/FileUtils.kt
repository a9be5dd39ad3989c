/*
 * Reads a whole file into memory at once; a missing file throws.
 */
package app.util.common

import java.io.File

object FileUtils {
    fun readBytes(path: String): ByteArray = File(path).readBytes()
}
