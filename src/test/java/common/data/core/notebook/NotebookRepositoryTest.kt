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
        assertEquals(0, NotebookRepository.getSelectedPictures().size)
        NotebookRepository.showAd(note(1, "a"))
        NotebookRepository.showAd(note(2, "b"))
        NotebookRepository.showAd(note(1, "a2"))
        assertEquals(listOf("a2", "b"), NotebookRepository.getSelectedPictures().map { it.title })
        assertEquals(2, NotebookRepository.getSelectedPictures()[1].pictureIds!!.single())

        NotebookRepository.deleteNote(note(1, "other title"))
        assertEquals(listOf(2), NotebookRepository.getSelectedPictures().map { it.id })
    }

    @Test
    fun listFlagsAreNotStored() {
        NotebookRepository.showAd(note(1, "a").apply { setChecked(true); setEditable(true) })
        val loaded = NotebookRepository.getSelectedPictures().single()
        assertFalse(loaded.isChecked())
        assertFalse(loaded.isEditable())
    }
}
