/*
 * Drives ConfirmDialog inside a Robolectric AppCompatActivity. open builds a dialog with a title,
 * fixed content and a cancel flag, attaches listeners that append to the shared calls list, and
 * shows it. The tests look up the title, content and button views by id and click the buttons.
 * They check that each click runs only its own listener and closes the dialog, and that an empty
 * title and a false showCancel hide those views.
 */
package app.ui.dialog

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.yn.magnifier.leying.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfirmDialogTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Shared by every dialog opened in one test, so a later dialog's click is appended after an
     * earlier one's.
     */
    private val calls = mutableListOf<String>()

    private fun open(title: String, showCancel: Boolean = true) =
        ConfirmDialog(activity, title, "确定删除吗？", showCancel).apply {
            setConfirmListener(object : ConfirmDialog.ConfirmListener {
                override fun onConfirm() { calls += "confirm" }
            })
            setCancelListener(object : ConfirmDialog.CancelListener {
                override fun onCancel() { calls += "cancel" }
            })
            show()
        }

    /**
     * Every id is looked up as a TextView, so the buttons are found the same way as the labels.
     */
    private fun ConfirmDialog.view(id: Int) = findViewById<TextView>(id)

    @Test
    fun showsTitleAndContentAndEachButtonRunsItsListenerAndCloses() {
        val dialog = open("提示")
        assertEquals("提示", dialog.view(R.id.tv_title).text.toString())
        assertEquals("确定删除吗？", dialog.view(R.id.tv_content).text.toString())
        dialog.view(R.id.tv_confirm).performClick()
        assertEquals(listOf("confirm"), calls)
        assertFalse(dialog.isShowing)

        // A fresh dialog, since the first one closed on confirm; calls still holds its earlier
        // entry.
        val again = open("提示")
        again.view(R.id.tv_cancle).performClick()
        assertEquals(listOf("confirm", "cancel"), calls)
        assertFalse(again.isShowing)
    }

    @Test
    fun anEmptyTitleAndCancelAreHiddenWhenAsked() {
        val dialog = open("", showCancel = false)
        assertTrue(dialog.isShowing)
        // The title is hidden because it is empty and cancel because showCancel is false, while
        // confirm stays visible.
        assertEquals(View.GONE, dialog.view(R.id.tv_title).visibility)
        assertEquals(View.GONE, dialog.view(R.id.tv_cancle).visibility)
        assertEquals(View.VISIBLE, dialog.view(R.id.tv_confirm).visibility)
    }
}
