/*
 * Bundles suspend forwarders to the remote recognition source with a local SQLite store of saved
 * scans. Each request method hands the token and form data straight to the matching remote call.
 * insertPhoto and loadPage reach the database through the helper, which opens it, and creates the
 * table, on first access. Rows come back as PhotoDaoBean objects, newest first.
 */
package core.repository.camera

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.data.common.PhotoDaoBean
import app.data.core.repository.Callback
import java.util.HashMap

/**
 * What IdentyViewModel asks for: the recognition calls, made through the remote source Callback,
 * and the table of saved scans (one SQLite table, values bound as parameters).
 */
class CameraRepository(context: Context, private val remote: Callback = Callback()) {

    private val dbHelper = object : SQLiteOpenHelper(context, "photo.db", null, 1) {
        // Runs only when photo.db does not exist yet; the id column is never read back by
        // loadPage.
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE photo (id INTEGER PRIMARY KEY AUTOINCREMENT, pending INTEGER, photo_name TEXT, " +
                "time INTEGER, status INTEGER, content_type INTEGER, card_type TEXT, images TEXT)"
        )

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    suspend fun redWineRequest(token: String, data: HashMap<String, String>) = remote.redWine(token, data)

    suspend fun locationIdentyRequest(token: String, data: HashMap<String, String>) = remote.locationIdenty(token, data)

    suspend fun sealIdentyRequest(token: String, data: HashMap<String, String>) = remote.sealIdenty(token, data)

    /**
     * Alias of sealIdentyRequest for callers that use this name.
     */
    suspend fun identifySeal(token: String, data: HashMap<String, String>) = sealIdentyRequest(token, data)

    suspend fun businessLicenseRequest(token: String, data: HashMap<String, String>) = remote.businessLicense(token, data)

    suspend fun textIdentyRequest(token: String, data: HashMap<String, String>) = remote.textIdenty(token, data)

    suspend fun carIdentyRequest(token: String, data: HashMap<String, String>) = remote.carIdenty(token, data)

    /** Saves one scan; returns its row id (-1 on failure). */
    fun insertPhoto(bean: PhotoDaoBean): Long = dbHelper.writableDatabase.insert("photo", null, ContentValues().apply {
        // SQLite has no boolean type, so pending is stored as 1 or 0 and read back with != 0.
        put("pending", if (bean.pending) 1 else 0)
        put("photo_name", bean.photoName)
        put("time", bean.time)
        put("status", bean.status)
        put("content_type", bean.contentType)
        put("card_type", bean.cardType)
        put("images", bean.images)
    })

    /** One page of saved scans, newest first; page counts from 0. */
    fun loadPage(page: Int, pageSize: Int): List<PhotoDaoBean> = dbHelper.readableDatabase.rawQuery(
        "SELECT pending, photo_name, time, status, content_type, card_type, images FROM photo ORDER BY time DESC LIMIT ? OFFSET ?",
        arrayOf(pageSize.toString(), (page * pageSize).toString())
    ).use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            // generateSequence yields the cursor while moveToNext succeeds, and each step copies
            // the columns by index in SELECT order; for example, page 2 with pageSize 20 has
            // offset 40 and reads rows 40 to 59 of the newest-first order.
            PhotoDaoBean().apply {
                pending = it.getInt(0) != 0
                photoName = it.getString(1)
                time = it.getLong(2)
                status = it.getInt(3)
                contentType = it.getInt(4)
                cardType = it.getString(5)
                images = it.getString(6)
            }
        }.toList()
    }
}
