/*
 * Decides whether a remote version name is newer than the current one.
 */
package core.util.common

/** Compares dotted version names part by part as numbers. */
object VersionCompare {
    fun isNewer(current: String, remote: String): Boolean {
        val a = current.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val b = remote.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            // The first unequal part decides: for "1.2" against "1.10", 2 is compared with 10, so
            // the remote is newer; "1.0" against "1" is equal.
            if (x != y) return y > x
        }
        return false
    }
}
