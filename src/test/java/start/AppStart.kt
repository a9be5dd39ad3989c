package start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.yn.magnifier.leying.R
import com.yn.magnifier.leying.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.StandInServer
import java.time.Duration

/**
 * The README's start command: starts the app's launcher under Robolectric (the host) against the
 * stand-in server and prints what each screen shows. Not a test (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun print(title: String, root: View) {
        println("---- $title")
        fun walk(view: View, depth: Int) {
            if (view.visibility != View.VISIBLE) return
            // An id that is not positive means no id. An id with no resource entry makes
            // getResourceEntryName throw, which runCatching turns into no name.
            val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            // Only visible views that show text, or ImageViews with a named id, are printed; all
            // visible views are still walked into.
            if (text != null || (view is ImageView && id != null)) {
                println("  ".repeat(depth) + listOfNotNull(view.javaClass.simpleName, id, text?.let { "\"$it\"" }).joinToString(" "))
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1)
        }
        walk(root, 0)
    }

    private fun settle(seconds: Long) {
        // Forty rounds of idling with real 25 ms sleeps give about one second in which work on
        // other threads, such as network replies, can post back to the main looper.
        repeat(40) { looper.idle(); Thread.sleep(25) }
        // idleFor then advances the looper's clock, running any posts delayed by up to that many
        // seconds.
        looper.idleFor(Duration.ofSeconds(seconds))
    }

    @Test
    fun start() {
        val server = StandInServer()
        println("stand-in server: " + server.startForApp())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        settle(0)
        print("SplashActivity", splash.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            print("privacy dialog", dialog.window!!.decorView)
            println("(tapping 同意)")
            dialog.findViewById<View>(R.id.tv_agree).performClick()
        }
        settle(3)
        val next = shadowOf(splash).nextStartedActivity
        if (next != null) {
            // Built from the recorded intent so the activity gets its extras. The cast to
            // Class<Activity> is unchecked.
            val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            settle(1)
            print(main.javaClass.simpleName, main.window.decorView)
        }
        server.stop()
    }
}
