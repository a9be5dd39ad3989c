package com.bridavel.notebook.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Picks one picture with the system document picker and hands it back as result 9001 with its
 * uri under "imageUri"; the read permission is kept so the saved note can show it later.
 */
class PictureSelectActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
            startActivityForResult(pick, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode == RESULT_OK && uri != null) {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setResult(9001, Intent().putExtra("imageUri", uri.toString()))
        }
        finish()
    }
}
