package common.data.core.notebook

/** Told by the note screen that the stored notes changed ("add"); the list names it NoteListener. */
interface ResultCallback {
    fun onStatusChanged(status: String)

    /**
     * This only forwards, so overriding onStatusChanged covers both calls.
     */
    fun onResult(status: String) = onStatusChanged(status)
}
