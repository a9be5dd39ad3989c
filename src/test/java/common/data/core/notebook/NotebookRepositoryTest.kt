/*
 * Checks NotebookRepository's storage rules under Robolectric: saving a note whose id is already
 * stored replaces it in place, a new id is appended, deleting matches on id alone, and the checked
 * and editable flags are not kept in what getNotes returns.
 */
package common.data.core.notebook

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotebookRepositoryTest {

    private fun note(id: Int, title: String) = NotebookBean(intArrayOf(id)).apply {
        this.id = id
        this.title = title
    }

    @Test
    fun saveReplacesByIdOrAppendsAndDeleteRemovesById() {
        // Both tests expect the repository to be empty when they start.
        assertEquals(0, NotebookRepository.getNotes().size)
        NotebookRepository.saveNote(note(1, "a"))
        NotebookRepository.saveNote(note(2, "b"))
        // Id 1 again: the first note is replaced where it stands, so the order stays a2, b.
        NotebookRepository.saveNote(note(1, "a2"))
        assertEquals(listOf("a2", "b"), NotebookRepository.getNotes().map { it.title })
        assertEquals(2, NotebookRepository.getNotes()[1].pictureIds!!.single())

        NotebookRepository.deleteNote(note(1, "other title"))
        assertEquals(listOf(2), NotebookRepository.getNotes().map { it.id })
    }

    @Test
    fun listFlagsAreNotStored() {
        NotebookRepository.saveNote(note(1, "a").apply { setChecked(true); setEditable(true) })
        val loaded = NotebookRepository.getNotes().single()
        assertFalse(loaded.isChecked())
        assertFalse(loaded.isEditable())
    }
}
