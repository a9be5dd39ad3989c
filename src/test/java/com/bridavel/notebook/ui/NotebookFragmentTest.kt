/*
 * Robolectric tests for the notebook tab of MainActivity. open saves the given notes through
 * NotebookRepository before the activity starts, switches to the tab and finds the one
 * NotebookFragment. rows forces a layout of the RecyclerView so that its children exist to read or
 * click. Tests reach NotebookAddActivity by building it from the next intent MainActivity started,
 * then check both the repository and the refreshed list. The companion's tap and pick helpers are
 * shared with NotebookAddActivityTest: tap waits out the click debounce, and pick runs the whole
 * picture-choosing round trip.
 */
package com.bridavel.notebook.ui

import android.content.Intent
import java.time.Duration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cookies.util.STORAGE_PERMISSIONS
import app.utils.location.ConfigStore
import com.bridavel.kdksw.MainActivity
import com.yn.magnifier.leying.R
import common.data.core.notebook.NotebookBean
import common.data.core.notebook.NotebookRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The notebook tab of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class NotebookFragmentTest {
    /**
     * Set by open and looked up again after a recreate. Any helper used before open fails on the
     * uninitialized property.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: NotebookFragment

    /**
     * Notes are saved before setup, so the fragment's first load already sees them. The ll_two
     * click switches to the notebook tab, and idle lets that fragment transaction run before the
     * lookup. single() fails if there is no NotebookFragment or more than one.
     */
    private fun open(vararg stored: NotebookBean) {
        stored.forEach { NotebookRepository.saveNote(it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.ll_two).performClick()
        idle()
        fragment = controller.get().supportFragmentManager.fragments.filterIsInstance<NotebookFragment>().single()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    /**
     * The list is not laid out on its own here, so this measures and lays it out at 720x1280 to
     * create child views. Only the rows that fit that height come back.
     */
    private fun rows(): List<View> {
        val list = view<RecyclerView>(R.id.recycler_notebook)
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * mapNotNull drops children with no tv_note_title, such as the empty-state row, so an empty
     * notebook gives an empty list.
     */
    private fun titles() = rows().mapNotNull { it.findViewById<TextView>(R.id.tv_note_title)?.text?.toString() }

    private fun click(id: Int) {
        tap(view<View>(id))
    }

    /**
     * row indexes laid-out children, which match note order while the list is unscrolled from the
     * top.
     */
    private fun selector(row: Int) {
        tap(rows()[row].findViewById<View>(R.id.iv_selector))
    }

    @Test
    fun listShowsStoredNotesAndEmptyViewWhenNone() {
        // With no notes the list still has one child: a ViewGroup whose first child is the
        // empty-text TextView. The edit button is hidden as well.
        open()
        assertEquals(emptyList<String>(), titles())
        val empty = (rows().single() as ViewGroup).getChildAt(0) as TextView
        assertEquals(fragment.getString(R.string.notebook_empty), empty.text.toString())
        assertEquals(View.GONE, view<View>(R.id.iv_notebook_edit).visibility)

        NotebookRepository.saveNote(note(1, "a"))
        NotebookRepository.saveNote(note(2, "b"))
        // After saving straight to the repository, the test calls onStatusChanged("add") so the
        // fragment reloads. Titles then follow the save order.
        fragment.onStatusChanged("add")
        assertEquals(listOf("a", "b"), titles())
        assertEquals(View.VISIBLE, view<View>(R.id.iv_notebook_edit).visibility)
    }

    @Test
    fun notesSurviveARestartOfTheScreen() {
        open(note(1, "kept"))
        // recreate replaces the fragment, so the field is looked up again. The kept title must
        // then come back in the new fragment's list.
        controller.recreate()
        fragment = controller.get().supportFragmentManager.fragments.filterIsInstance<NotebookFragment>().single()
        idle()
        assertEquals(listOf("kept"), titles())
    }

    /**
     * Checks that the last click started NotebookAddActivity and builds the editor from that same
     * intent, so its extras (such as the note being edited) reach it.
     */
    private fun screen(): NotebookAddActivity {
        val next: Intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(NotebookAddActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(NotebookAddActivity::class.java, next).setup().get()
    }

    @Test
    fun addSavesTheNoteWithItsPictureAndTheListShowsIt() {
        open()
        click(R.id.iv_notebook_add)
        val screen = screen()
        val save = screen.findViewById<View>(R.id.tv_add_notebook_save)
        // A new note has no delete button.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.iv_add_notebook_delete).visibility)
        screen.findViewById<TextView>(R.id.et_add_notebook_title).text = "title"
        // Save stays disabled until both title and content have text. The picture is not part of
        // this check, since save is already enabled before pick.
        assertFalse(save.isEnabled)
        screen.findViewById<TextView>(R.id.et_add_notebook_content).text = "content"
        assertTrue(save.isEnabled)
        pick(screen, "file:///sdcard/new.png")
        tap(save)

        // single() also proves exactly one note was stored. Starting from an empty repository, the
        // first id is 1.
        val stored = NotebookRepository.getNotes().single()
        assertEquals(listOf(1, "title", "content", "file:///sdcard/new.png"),
            listOf(stored.id, stored.title, stored.content, stored.imageUri))
        assertTrue(screen.isFinishing)
        // The list shows the new note with no onStatusChanged call from the test.
        assertEquals(listOf("title"), titles())
    }

    @Test
    fun editingANoteReplacesItAndANewNoteTakesAFreshId() {
        open(note(1, "a"), note(2, "b"), note(3, "c"))
        // The id counter is set to 3, equal to the highest stored id, so the note added later in
        // this test must come out as id 4.
        ConfigStore.put("photo_studio_id", 3)
        // Tapping a row opens the editor filled from that note; note(1, "a") has content "c1".
        tap(rows()[0])
        val screen = screen()
        assertEquals("a", screen.findViewById<TextView>(R.id.et_add_notebook_title).text.toString())
        assertEquals("c1", screen.findViewById<TextView>(R.id.et_add_notebook_content).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_add_notebook_delete).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_notebook_picture_show).visibility)
        screen.findViewById<TextView>(R.id.et_add_notebook_title).text = "a2"
        // Saving an edited note replaces it where it stands, so the list keeps its count and
        // order.
        tap(screen.findViewById<View>(R.id.tv_add_notebook_save))
        assertEquals(listOf("a2", "b", "c"), titles())

        click(R.id.iv_notebook_add)
        val add = screen()
        add.findViewById<TextView>(R.id.et_add_notebook_title).text = "d"
        add.findViewById<TextView>(R.id.et_add_notebook_content).text = "d"
        pick(add, "file:///sdcard/d.png")
        tap(add.findViewById<View>(R.id.tv_add_notebook_save))
        assertEquals(listOf(1, 2, 3, 4), NotebookRepository.getNotes().map { it.id })
        assertEquals(listOf("a2", "b", "c", "d"), titles())
    }

    @Test
    fun deletingFromTheNoteScreenRemovesTheNote() {
        open(note(1, "a"), note(2, "b"))
        tap(rows()[0])
        val screen = screen()
        tap(screen.findViewById<View>(R.id.iv_add_notebook_delete))
        tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm))
        assertEquals(listOf(2), NotebookRepository.getNotes().map { it.id })
        assertEquals(listOf("b"), titles())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aNoteScreenRestoredInANewProcessStillDeletesItsNote() {
        open(note(1, "a"), note(2, "b"))
        tap(rows()[0])
        // Nulling the static currentNotebook through reflection leaves the editor only its intent
        // to rebuild the note from. It must still load the title and delete note 1.
        NotebookAddActivity::class.java.getDeclaredField("currentNotebook").apply { isAccessible = true }.set(null, null)
        val screen = screen()
        assertEquals("a", screen.findViewById<TextView>(R.id.et_add_notebook_title).text.toString())
        tap(screen.findViewById<View>(R.id.iv_add_notebook_delete))
        tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm))
        assertEquals(listOf(2), NotebookRepository.getNotes().map { it.id })
    }

    @Test
    fun editModeSelectsCountsAndDeletesCheckedNotes() {
        open(note(1, "a"), note(2, "b"), note(3, "c"))
        // Edit mode shows the function bar, relabels the edit button and shows a selector on every
        // row.
        click(R.id.iv_notebook_edit)
        assertEquals(View.VISIBLE, view<View>(R.id.ly_edit_funciton).visibility)
        assertEquals("取消", view<TextView>(R.id.iv_notebook_edit).text.toString())
        assertTrue(rows().all { it.findViewById<View>(R.id.iv_selector).visibility == View.VISIBLE })

        // With nothing checked, delete only toasts and opens no dialog.
        click(R.id.tv_delete)
        assertEquals("请选择要删除的照相", ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowDialog.getLatestDialog())

        // The counter text follows how many notes are checked. The all-selector checks all three,
        // and a second press unchecks all, including the one checked by hand.
        selector(0)
        assertEquals("已选1个", view<TextView>(R.id.tv_selector_number).text.toString())
        assertTrue(view<View>(R.id.tv_delete).isEnabled)
        click(R.id.iv_all_selector)
        assertEquals("已选3个", view<TextView>(R.id.tv_selector_number).text.toString())
        // createdFromResId tells which mipmap the all-selector is showing.
        assertEquals(R.mipmap.ic_notebook_selected, shadowOf(view<ImageView>(R.id.iv_all_selector).drawable).createdFromResId)
        click(R.id.iv_all_selector)
        assertEquals("已选0个", view<TextView>(R.id.tv_selector_number).text.toString())

        // Checks the first and third rows and confirms the deletion. Only the middle note remains,
        // and edit mode closes.
        selector(0)
        selector(2)
        click(R.id.tv_delete)
        tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm))
        assertEquals(listOf("b"), NotebookRepository.getNotes().map { it.title })
        assertEquals(listOf("b"), titles())
        assertEquals(View.GONE, view<View>(R.id.ly_edit_funciton).visibility)
    }

    @Test
    fun leavingEditModeClearsTheChecks() {
        // Leaving edit mode must reset the count, the delete button's enabled state, each row's
        // selector and its icon. Re-entering then starts unchecked, and select-all counts both
        // notes.
        open(note(1, "a"), note(2, "b"))
        click(R.id.iv_notebook_edit)
        selector(1)
        click(R.id.iv_all_selector)
        click(R.id.iv_notebook_edit)
        assertEquals(View.GONE, view<View>(R.id.ly_edit_funciton).visibility)
        assertEquals("编辑", view<TextView>(R.id.iv_notebook_edit).text.toString())
        assertEquals("已选0个", view<TextView>(R.id.tv_selector_number).text.toString())
        assertFalse(view<View>(R.id.tv_delete).isEnabled)
        assertTrue(rows().all { it.findViewById<View>(R.id.iv_selector).visibility == View.GONE })

        click(R.id.iv_notebook_edit)
        assertEquals("已选0个", view<TextView>(R.id.tv_selector_number).text.toString())
        assertTrue(rows().all {
            shadowOf(it.findViewById<ImageView>(R.id.iv_selector).drawable).createdFromResId == R.mipmap.ic_notebook_unselected
        })
        click(R.id.iv_all_selector)
        assertEquals("已选2个", view<TextView>(R.id.tv_selector_number).text.toString())
    }

    companion object {
        /** Clicks, then lets the clock pass the click binder's debounce interval. */
        fun tap(view: View) {
            view.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        }

        /** Chooses a picture through the picture button and the picker's answer. */
        fun pick(screen: NotebookAddActivity, uri: String) {
            // Granting STORAGE_PERMISSIONS first makes the tap go straight to
            // PictureSelectActivity with request code 9000. The answer comes back with code 9001
            // and the URI string under imageUri, the shape PictureSelectActivity itself returns.
            shadowOf(screen.application).grantPermissions(*STORAGE_PERMISSIONS)
            tap(screen.findViewById<View>(R.id.iv_notebook_picture_add))
            val request = shadowOf(screen).nextStartedActivityForResult
            assertEquals(PictureSelectActivity::class.java.name, request.intent.component?.className)
            assertEquals(9000, request.requestCode)
            shadowOf(screen).receiveResult(request.intent, 9001, Intent().putExtra("imageUri", uri))
        }

        /**
         * Content and picture come from the id: note(2, "b") has content "c2" and picture p2.png.
         * The id is set directly on the bean.
         */
        fun note(id: Int, title: String) = NotebookBean().apply {
            this.id = id
            this.title = title
            content = "c$id"
            imageUri = "file:///sdcard/p$id.png"
        }
    }
}
