/*
 * Checks ClickBinder on a bare View. bind must drop a second click that comes within
 * ClickBinder.INTERVAL milliseconds of the first, and setOnSingleClick must call the Callback's
 * onComplete. Time is advanced by idling Robolectric's main looper.
 */
package app.util.common

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClickBinderTest {
    private val view = View(RuntimeEnvironment.getApplication())

    @Test
    fun aDoubleTapWithinTheWindowRunsOnce() {
        var clicks = 0
        ClickBinder.bind(view, object : ClickBinder.Callback {
            override fun onClick() { clicks++ }
        })
        view.performClick()
        // 100 ms short of INTERVAL, so the second click falls inside the window and is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ClickBinder.INTERVAL - 100))
        view.performClick()
        assertEquals(1, clicks)
        // Another 100 ms makes the gap since the first click exactly INTERVAL, which already
        // counts as outside the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        view.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun completeCallbacksRunToo() {
        var done = 0
        // Only onComplete is overridden, so the Callback's other methods must have default bodies.
        ClickBinder.setOnSingleClick(view, object : ClickBinder.Callback {
            override fun onComplete() { done++ }
        })
        view.performClick()
        assertEquals(1, done)
    }
}
