package common.data.core.notebook

import app.utils.location.ConfigStore
import com.google.gson.Gson
import u308fu30b4u3090u30b4.u30b3u3090u3090u308fu30b3u30b4u308fu3090.u30b3u30b4u308fu30b4u3090u30b4u3090

/**
 * The notes, kept as one JSON list under noteKey() in the app's key/value store (the list screen
 * names it NoteStore). Every call reads the store again and writes it back at once.
 */
object NotebookRepository {

    fun noteKey(): String = "notebook_notes"

    fun emptyIds(): IntArray = IntArray(0)

    /** All stored notes. */
    fun getNotes(): List<NotebookBean> = u30b3u30b4u308fu30b4u3090u30b4u3090.コゐゐゐ(noteKey())

    /** Saves the note: it replaces the stored note with its id, or is added after the others. */
    fun saveNote(bean: NotebookBean) {
        // The whole list is read and written back on every save.
        val notes = getNotes().toMutableList()
        val index = notes.indexOfFirst { it.id == bean.id }
        // When notes share an id, only the first of them is replaced.
        if (index >= 0) notes[index] = bean else notes.add(bean)
        save(notes)
    }

    fun deleteNotebook(bean: NotebookBean) {
        // Every note with that id is removed. An id that is not stored rewrites the list
        // unchanged.
        save(getNotes().filter { it.id != bean.id })
    }

    fun deleteNote(item: NotebookBean) = deleteNotebook(item)

    private fun save(notes: List<NotebookBean>) {
        // The whole list is written, without the transient flags.
        ConfigStore.put(noteKey(), Gson().toJson(notes))
    }
}
