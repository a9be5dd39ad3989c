package common.data.core.notebook

/**
 * One note of the notebook (the list screen names it NoteItem). Stored as JSON by
 * NotebookRepository; the checked/editable flags belong to the list screen and are not stored.
 */
class NotebookBean(ids: IntArray? = null) {
    /**
     * The id is the only identity NotebookRepository uses: saveNote replaces by it and delete
     * removes by it.
     */
    var id: Int = 0
    var pictureIds: IntArray? = ids
    var title: String? = null
    var content: String? = null
    var imageUri: String? = null

    /**
     * Gson skips transient fields, so a stored note always reads back unchecked and not editable.
     */
    @Transient
    private var checked = false

    @Transient
    private var editable = false

    fun isChecked(): Boolean = checked

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    fun isEditable(): Boolean = editable

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }
}
