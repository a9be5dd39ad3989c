/*
 * Robolectric tests of picking pages from the album. deviceImages fills the shared MediaRows.paths
 * list and registers MediaRows under the media store authority, so it must run before an album is
 * opened. The tests open the scan camera and follow the intent it starts into PhotoAlbumActivity.
 * They tap tiles in the laid-out RecyclerView, then read the selection label, the toasts and the
 * result. The main test passes the result through a Parcel and feeds it back to the camera: a
 * normal camera goes on to the editor, and one opened to retake returns the pick as its own
 * result.
 */
package com.welbeno.camera2

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.database.MatrixCursor
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.photo.bean.Photo
import com.yn.magnifier.leying.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoAlbumActivityTest {

    /** Device images as MediaStore lists them: [n] real images, plus a text file and a missing image. */
    private fun deviceImages(n: Int): List<File> {
        val dir = File(app.filesDir, "DCIM.camera")
        // Each image gets its own fill colour, opaque black plus 40 per index, so for n = 3 the
        // blue channel is 40, 80 and 120; every file's bytes then differ, and the byte check on
        // copies can tell them apart.
        val files = (1..n).map { writePng(File(dir, "img$it.jpg"), 0xFF000000.toInt() + it * 40) }
        // The text file is written but the last path never is; with deviceImages(3) the album
        // still lists 3 items, so both extra rows are expected to be left out.
        MediaRows.paths = (files + File(dir, "note.txt").apply { writeText("x") } + File(dir, "gone.png")).map { it.path }
        // Registering under MediaStore.AUTHORITY sends the activity's media store queries to
        // MediaRows.
        Robolectric.setupContentProvider(MediaRows::class.java, MediaStore.AUTHORITY)
        return files
    }

    /** The device's media store: answers every query with the file [paths]. */
    class MediaRows : ContentProvider() {
        /**
         * Kept in the companion because Robolectric creates the provider instance itself; each
         * deviceImages call replaces the list.
         */
        companion object { var paths = listOf<String>() }
        override fun onCreate() = true
        /**
         * Projection, selection and sort order are ignored: the cursor always has the single DATA
         * column and one row per path, in list order.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { paths.forEach { addRow(arrayOf(it)) } }
        /**
         * The album does not use writes or type lookups; they answer null or zero.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * setClass replaces any component already in the intent, so even the camera's own request
     * intent opens the album; open runs the full lifecycle.
     */
    private fun album(intent: Intent): PhotoAlbumActivity = open(PhotoAlbumActivity::class.java, intent.setClass(app, PhotoAlbumActivity::class.java))

    private fun PhotoAlbumActivity.tap(position: Int) {
        val list = findViewById<RecyclerView>(R.id.rv_photo_album)
        // Robolectric does not lay views out by itself, and findViewHolderForAdapterPosition only
        // finds holders bound after layout, so the list is measured and laid out on a 1000 by 2000
        // area first.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The click goes to the tile's iv_select child, not to the tile itself.
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.iv_select).performClick()
    }

    private fun PhotoAlbumActivity.count() = findViewById<TextView>(R.id.tv_selector_number).text.toString()

    @Test
    fun albumPicksCopiesAndHandsThePagesToTheEditor() {
        val sources = deviceImages(3)
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val camera = camera(2)
        camera.findViewById<View>(R.id.album_button).performClick()
        // The album button starts the album for a result; the test checks the request code, the
        // target and the contentType passed on.
        val request = shadowOf(camera).nextStartedActivityForResult
        assertEquals(700, request.requestCode)
        assertEquals(PhotoAlbumActivity::class.java.name, request.intent.component!!.className)
        assertEquals(2, request.intent.getIntExtra("contentType", -1))

        val album = album(request.intent)
        assertEquals(3, album.findViewById<RecyclerView>(R.id.rv_photo_album).adapter!!.itemCount)
        album.tap(0); album.tap(2)
        assertEquals("已选择图片2张", album.count())
        album.findViewById<View>(R.id.tv_next_step).performClick()
        // Finishing is awaited rather than asserted at once, because the activity copies the
        // picked files before it returns.
        assertTrue(idleUntil { album.isFinishing })
        assertEquals(701, shadowOf(album).resultCode)

        // the result crosses processes as a parcel
        val parcel = Parcel.obtain()
        // setDataPosition(0) rewinds before reading, so the Photo extra is rebuilt from its
        // parcelled form.
        shadowOf(album).resultIntent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val result = Intent.CREATOR.createFromParcel(parcel)
        val picked = result.getParcelableExtra<Photo>("photos")!!.images!!
        assertEquals(2, picked.size)
        // zip pairs the sources, in tap order, with the returned paths; each copy lives at a new
        // path but holds the same bytes.
        listOf(sources[0], sources[2]).zip(picked).forEach { (source, copy) ->
            assertNotEquals(source.path, copy)
            assertArrayEquals(source.readBytes(), File(copy).readBytes())
        }

        // Given result 701, the camera starts the editor with request code 998, the same paths and
        // the same contentType.
        shadowOf(camera).receiveResult(request.intent, 701, result)
        val editor = shadowOf(camera).nextStartedActivityForResult
        assertEquals(998, editor.requestCode)
        assertEquals("com.welbeno.camera2.activity.PhotoEditActivity", editor.intent.component!!.className)
        assertEquals(picked, editor.intent.getParcelableExtra<Photo>("photos")!!.images)
        assertEquals(2, editor.intent.getIntExtra("contentType", -1))

        // opened to retake, the camera hands the pick back instead
        val retake = camera(2, again = 1, number = 1)
        shadowOf(retake).receiveResult(request.intent, 701, result)
        assertTrue(retake.isFinishing)
        assertEquals(601, shadowOf(retake).resultCode)
        assertEquals(picked, shadowOf(retake).resultIntent.getParcelableExtra<Photo>("photos")!!.images)
    }

    @Test
    fun singleButtonAndRecognitionTypesPickOne() {
        deviceImages(3)
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val camera = camera(2)
        // The single-pick button caps the selection at one.
        camera.findViewById<View>(R.id.album_button_one).performClick()
        val single = album(shadowOf(camera).nextStartedActivity)
        // The second tap is refused with a toast, and the count stays at one.
        single.tap(0); single.tap(1)
        assertEquals("最多支持选择1张", ShadowToast.getTextOfLatestToast())
        assertEquals("已选择图片1张", single.count())
        single.tap(0); single.tap(1)
        assertEquals("已选择图片1张", single.count())

        // contentType 3 alone also caps the pick at one, and its result carries the type string
        // checked below.
        val wine = album(Intent().putExtra("contentType", 3))
        wine.tap(0); wine.tap(2)
        assertEquals("已选择图片1张", wine.count())
        wine.findViewById<View>(R.id.tv_next_step).performClick()
        assertTrue(idleUntil { wine.isFinishing })
        val photo = shadowOf(wine).resultIntent.getParcelableExtra<Photo>("photos")!!
        assertEquals(1, photo.images!!.size)
        assertEquals("红酒识别", photo.type)
    }

    @Test
    fun nextWithNothingChosenAsksForAPick() {
        // No permissions are granted here; the test only checks that Next with nothing selected
        // shows a toast and keeps the album open.
        deviceImages(1)
        val album = album(Intent())
        album.findViewById<View>(R.id.tv_next_step).performClick()
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast())
        assertTrue(!album.isFinishing)
    }
}
