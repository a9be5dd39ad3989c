/*
 * Shows MessageDialogFragment on a bare FragmentActivity and reads its message TextView: a given
 * string resource appears as is, and a null messageResId falls back to the text_not_netword
 * string.
 */
package com.bridavel.kdksw

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.yn.magnifier.leying.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MessageDialogFragmentTest {
    private fun shownText(messageResId: Int?): String {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = MessageDialogFragment().apply { this.messageResId = messageResId }
        dialog.show(activity.supportFragmentManager, "message")
        // show commits its transaction asynchronously, so the looper is idled first; requireView
        // would throw while the dialog has no view yet.
        ShadowLooper.idleMainLooper()
        return dialog.requireView().findViewById<TextView>(R.id.tvMessage).text.toString()
    }

    @Test
    fun showsTheGivenMessageOrTheNetworkTextWhenUnset() {
        assertEquals("放大镜", shownText(R.string.app_name))
        assertEquals(
            org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.text_not_netword),
            shownText(null)
        )
    }
}
