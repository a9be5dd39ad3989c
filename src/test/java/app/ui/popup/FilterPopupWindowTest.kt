/*
 * Checks FilterPopupWindow inside a Robolectric Activity. Clicking an option must report that
 * option's number to the Callback, and selectOption must leave exactly one of the six
 * CheckedTextView rows checked. Option numbers follow the ids video1 to video6 in order, so 4 is
 * R.id.video4 and 5 is the fifth row.
 */
package app.ui.popup

import android.app.Activity
import android.widget.CheckedTextView
import com.yn.magnifier.leying.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterPopupWindowTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun tappingAnOptionReportsItsNumberAndCloses() {
        val popup = FilterPopupWindow(activity)
        val picked = mutableListOf<Int>()
        popup.setListener(object : FilterPopupWindow.Callback {
            override fun onOptionSelected(option: Int) {
                picked += option
                // Asserted inside the callback, so the popup must already be dismissed when the
                // listener is called.
                assertFalse(popup.isShowing)
            }
        })
        popup.show(activity.window.decorView)
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<CheckedTextView>(R.id.video4).performClick()
        assertEquals(listOf(4), picked)
    }

    @Test
    fun selectOptionChecksExactlyOne() {
        val popup = FilterPopupWindow(activity)
        val ids = listOf(R.id.video1, R.id.video2, R.id.video3, R.id.video4, R.id.video5, R.id.video6)
        // Selecting 5 after 2 must uncheck 2, leaving only video5 checked.
        popup.selectOption(2)
        popup.selectOption(5)
        assertEquals(listOf(false, false, false, false, true, false),
            ids.map { popup.contentView.findViewById<CheckedTextView>(it).isChecked })
        // An out-of-range 9 keeps the current choice instead of clearing it.
        popup.selectOption(9)
        assertTrue(popup.contentView.findViewById<CheckedTextView>(R.id.video5).isChecked)
    }
}
