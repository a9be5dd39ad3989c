/*
 * Checks that the static CrashReporter.report forwards to whichever reporter is in
 * CrashReporter.instance and is dropped while none is set. Recorder installs itself by assigning
 * instance and turns each logError call into one string; the @After hook clears instance so no
 * reporter carries over into other tests.
 */
package app.crash.reporter

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class CrashReporterTest {
    private class Recorder : CrashReporter() {
        val logged = mutableListOf<String>()
        override fun install() { instance = this }
        override fun sendReport(context: CrashContext?, force: Boolean) {}
        override fun saveReport(context: CrashContext?, reportId: String?, message: String?) {}
        override fun logError(e: Throwable?, level: Int, tag: String?, message: String?) {
            logged += "$level $tag $message ${e?.message}"
        }
    }

    @After
    fun uninstall() { CrashReporter.instance = null }

    @Test
    fun reportReachesTheInstalledReporterAndIsDroppedWithoutOne() {
        CrashReporter.report(IllegalStateException("early"), "tag", "dropped")
        val recorder = Recorder().apply { install() }
        CrashReporter.report(IllegalStateException("boom"), "camera", "failed")
        // Only one entry: the call made before install left nothing, and report logs at level 1
        // with the exception's message last.
        assertEquals(listOf("1 camera failed boom"), recorder.logged)
    }
}
