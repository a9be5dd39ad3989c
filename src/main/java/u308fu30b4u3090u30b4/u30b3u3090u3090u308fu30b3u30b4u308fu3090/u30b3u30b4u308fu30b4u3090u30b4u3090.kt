package u308fu30b4u3090u30b4.u30b3u3090u3090u308fu30b3u30b4u308fu3090

import app.utils.location.ConfigStore
import com.google.gson.Gson
import common.data.core.notebook.NotebookBean

/** Reads the note list stored as JSON under a key of the app's key/value store. */
object u30b3u30b4u308fu30b4u3090u30b4u3090 {

    /** A fresh list in stored order; empty when nothing is stored under the key. */
    fun コゐゐゐ(key: String): List<NotebookBean> {
        val json = ConfigStore.getString(key)
        // Nothing stored gives an empty list, not an error.
        if (json.isNullOrEmpty()) return ArrayList()
        // The result is a new mutable list, so changing it does not touch the store.
        return Gson().fromJson(json, Array<NotebookBean>::class.java).toMutableList()
    }
}
