/*
 * Robolectric tests for the note editor and its picture picker. Each editor test opens the editor
 * through its launcher from a plain host activity, then drives it with the tap and pick helpers
 * from NotebookFragmentTest. The picker test checks the intent the picker sends and the answer it
 * returns. The save test checks the order of the validation toasts and that nothing reaches the
 * repository.
 */
package com.bridavel.notebook.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bridavel.notebook.ui.NotebookFragmentTest.Companion.pick
import com.bridavel.notebook.ui.NotebookFragmentTest.Companion.tap
import com.yn.magnifier.leying.R
import common.data.core.notebook.NotebookBean
import common.data.core.notebook.NotebookRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotebookAddActivityTest {

    /**
     * Launches through NotebookAddActivity.launcher, so the intent carries a NotebookBean with
     * empty ids. The host only serves to record that started intent, which then builds the editor.
     */
    private fun addScreen(): NotebookAddActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        NotebookAddActivity.launcher.start(host, NotebookBean(ids = NotebookRepository.emptyIds()), null)
        return Robolectric.buildActivity(NotebookAddActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()
    }

    @Test
    fun pictureButtonShowsTheChosenPictureAndItsDeleteButtonRemovesIt() {
        val screen = addScreen()
        // pick grants storage, taps the add button and feeds the picker's answer back. After that
        // the preview and its delete button show and the add button hides.
        pick(screen, "file:///sdcard/p.png")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_notebook_picture_show).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_notebook_picture_delete).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.iv_notebook_picture_add).visibility)

        // tap also advances the clock 600 ms, so this delete click comes after the debounce window
        // that pick's own tap opened.
        tap(screen.findViewById<View>(R.id.iv_notebook_picture_delete))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.iv_notebook_picture_show).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.iv_notebook_picture_delete).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_notebook_picture_add).visibility)
    }

    @Test
    fun firstUseAsksForStorageAndOpensThePickerOnce() {
        val screen = addScreen()
        // Storage has not been granted here, so the tap asks for permissions instead of opening
        // the picker, and the request must name two permissions.
        tap(screen.findViewById<View>(R.id.iv_notebook_picture_add))
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(2, request.requestedPermissions.size)
        shadowOf(screen.application).grantPermissions(*request.requestedPermissions)
        // IntArray(2) holds two zeros, and 0 is PackageManager.PERMISSION_GRANTED, so both
        // permissions read as granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        // Drains every recorded for-result start. The count then proves that exactly one was a
        // PictureSelectActivity launch, not merely that one exists.
        val started = generateSequence { shadowOf(screen).nextStartedActivityForResult }.toList()
        assertEquals(1, started.count { it.intent.component?.className == PictureSelectActivity::class.java.name })
    }

    @Test
    fun pickerReturnsTheChosenDocumentAsImageUri() {
        // Setting up PictureSelectActivity is enough to make it start the system document picker,
        // with no button press.
        val picker = Robolectric.buildActivity(PictureSelectActivity::class.java).setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        val uri = Uri.parse("content://media/external/images/media/7")
        // Answers with RESULT_OK and a data URI. The picker must turn it into the imageUri string
        // extra and finish with result code 9001, the same shape that pick sends the editor.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(9001, shadowOf(picker).resultCode)
        assertEquals(uri.toString(), shadowOf(picker).resultIntent.getStringExtra("imageUri"))
        assertTrue(picker.isFinishing)
    }

    @Test
    fun saveNamesWhatIsMissingAndStoresNothing() {
        val screen = addScreen()
        val save = screen.findViewById<View>(R.id.tv_add_notebook_save)
        // Each save tap, with one more field filled, toasts the next missing field in the order
        // title, content, picture.
        tap(save)
        assertEquals("请编辑照相标题", ShadowToast.getTextOfLatestToast())
        screen.findViewById<TextView>(R.id.et_add_notebook_title).text = "t"
        tap(save)
        assertEquals("请编辑照相内容", ShadowToast.getTextOfLatestToast())
        screen.findViewById<TextView>(R.id.et_add_notebook_content).text = "c"
        tap(save)
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast())
        // None of the three taps stored a note.
        assertEquals(0, NotebookRepository.getNotes().size)
    }
}
