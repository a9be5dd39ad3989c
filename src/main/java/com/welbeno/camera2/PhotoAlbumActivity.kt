/*
 * Lets the user pick images from the device's shared media store and returns copies of them to the
 * caller. Intent extras fix contentType and the selection limit before any tap is handled.
 * loadImages queries MediaStore once, keeps existing jpg, png, jpeg and bmp files as PhotoItem
 * entries in photoList and hands that list to the adapter; the click handler and the copy step
 * both read isChoose on photoList entries. The next-step button runs processSelectedPhotos behind
 * runAfterCheck, which copies each chosen file into a new image file and shows progress in a
 * dialog. Once selectedCount copies exist, the activity finishes with result code 701 and a Photo.
 */
package com.welbeno.camera2

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.bean.PhotoBean as PhotoItem
import com.app.ui.base.BaseActivity2
import com.photo.bean.Photo
import com.widget.dialog.ProgressDialogFragment
import com.yn.magnifier.leying.R

import java.io.File

import app.cookies.util.copyFile
import app.cookies.util.runAfterCheck
import app.cookies.util.showAd
import common.lib.base.file.createImageFile as createFile
import app.util.common.ClickBinder as ClickHelper
import common.util.tools.DateUtil
import core.common.util.StatusBarHelper as TitleBarHelper
import common.util.tools.ToastUtil as ToastUtils

class PhotoAlbumActivity : BaseActivity2() {

    /**
     * Created on first use, which is loadImages attaching it to the list view.
     */
    private val adapter: PhotoAdapter by lazy { PhotoAdapter(this) }
    private var photoList = mutableListOf<PhotoItem>()
    /**
     * Kept by the click handler rather than counted from photoList; processSelectedPhotos sends
     * its result once this many copies exist.
     */
    private var selectedCount: Int = 0
    /**
     * From the "contentType" extra; 3 to 8 make picking single-choice, and 0 to 10 choose the
     * result title.
     */
    private var contentType: Int = 0
    /**
     * Defaults to the "maxCount" extra, else 20; the "cardType" extra can lower it, and a nonzero
     * "isagin" replaces it with "isSelectorqNumber".
     */
    private var maxSelect: Int = 20
    private var selectorNumber: Int = 0
    private var isAgain: Int = 0
    private var cardType: String? = ""
    /**
     * Absolute paths of the copies, rebuilt on each processing run and passed as photoPaths in the
     * result.
     */
    private var selectedPaths = mutableListOf<String>()
    private var isProcessing = false

    private var progressDialog: ProgressDialogFragment? = null// 显示的进度弹窗

    override fun getLayoutId(): Int = R.layout.activity_photo_album

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        intent?.let {
            contentType = it.getIntExtra("contentType", 0)
            maxSelect = it.getIntExtra("maxCount", maxSelect)
            selectorNumber = it.getIntExtra("isSelectorqNumber", 0)
            isAgain = it.getIntExtra("isagin", 0)
            it.getStringExtra("cardType")?.let { type ->
                cardType = type
                // Listed types overwrite whatever maxCount gave, e.g. maxCount 5 with 身份证 ends at
                // 2 and with 护照 at 20; unlisted types leave it unchanged.
                when (type) {
                    "卡证", "护照", "户口本", "行驶证", "银行卡", "驾驶证" -> maxSelect = 20
                    "户口本(双拼)", "卡证(双拼)" -> maxSelect = 2
                    "身份证" -> {
                        maxSelect = 2
                    }
                }
            }
            // Runs after the cardType rules, so a nonzero "isagin" wins: maxCount 5, 身份证 and
            // isSelectorqNumber 3 give 3.
            if (isAgain != 0) {
                maxSelect = selectorNumber
            }
        }
        val ly_top_title: View = findViewById(R.id.ly_top_title)
        TitleBarHelper.init(this, ly_top_title)
        TitleBarHelper.setup(this, false)
        loadImages(this)
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.iv_select) {
                when (contentType) {
                    // Single-choice types: selectItem gets the tapped position and the count is
                    // pinned to 1, so maxSelect is never checked.
                    3, 4, 5, 6, 7, 8 -> {
                        adapter.selectItem(position)
                        selectedCount = 1
                    }

                    else -> {
                        // The limit only blocks adding: at 20 of 20, tapping a chosen photo still
                        // unchooses it and drops the count to 19.
                        if (selectedCount == maxSelect && !photoList[position].isChoose) {
                            if (contentType != 4)
                                ToastUtils.show("最多支持选择${maxSelect}张")
                        } else {
                            adapter.toggleItem(position)
                            // The new count follows the item's isChoose flag as read after
                            // toggleItem.
                            selectedCount = if (photoList[position].isChoose) {
                                selectedCount + 1
                            } else {
                                selectedCount - 1
                            }
                        }
                    }
                }

                findViewById<TextView>(R.id.tv_selector_number).text =
                    "已选择图片${selectedCount}张"
            }
        }

        val tv_next_step: TextView = findViewById(R.id.tv_next_step)
        ClickHelper.bind(tv_next_step, object : ClickHelper.OnClickCallback {
            override fun onClick() {
                // Nothing is copied without a selection, and isProcessing gates a second start.
                if (selectedCount > 0) {
                    if (!isProcessing) {
                        startProcessing()
                    }
                } else {
                    ToastUtils.show("请选择图片")
                }
            }
        })
        val fl_container: FrameLayout = findViewById(R.id.fl_container)
        showAd(this, fl_container)
    }

    override fun initData() {
    }

    private fun startProcessing() {
        runAfterCheck(this) {
            processSelectedPhotos()
        }
    }

    @SuppressLint("SuspiciousIndentation")
    private fun processSelectedPhotos() {

        selectedPaths = mutableListOf<String>() // 存储选中图片路径

        // 初始化ProgressDialog
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment(this)
        }

        progressDialog?.show(supportFragmentManager)
        updateProgress(0)

        // Counts only copies actually made; it feeds both the progress value and the file name.
        var processedCount = 0


        for (item in photoList) {
            if (item.isChoose) {
                val path = item.path
                // Chosen items whose path is null, empty or gone from disk are skipped and not
                // counted.
                if (path?.isNotEmpty() == true && File(path).exists()) {
                    // Names come from the current millisecond and the copy's number, so copies made
                    // within the same millisecond stay apart.
                    val newFile = createFile(this, System.currentTimeMillis().toString() + "_" + processedCount + ".jpg")
                    copyFile(path, newFile.absolutePath)
                    val outPath = newFile.absolutePath
                    selectedPaths.add(outPath)
                    processedCount++
                    // 更新进度
                    updateProgress(processedCount)

                    // The result goes out when the copy count reaches selectedCount, e.g. the
                    // third copy of three dismisses the dialog and finishes.
                    if (selectedPaths.size == selectedCount) {
                        progressDialog?.dismiss()
                        finishWithResult()
                    }
                }
            }
        }
    }

    private fun finishWithResult() {
        // Values outside 0 to 10 give an empty title; the second string appends DateUtil.format of
        // the timestamp that is also passed last.
        var title = when (contentType) {
            0 -> "文件扫描"
            1 -> "证件扫描"
            2 -> "文字识别"
            3 -> "红酒识别"
            4 -> "添加水印"
            5 -> "格式转换"
            6 -> "拍照翻译"
            7 -> "营业执照核验"
            8 -> "地标识别"
            9 -> "车型识别"
            10 -> "印章识别"
            else -> ""
        }
        val time = System.currentTimeMillis()
        val data = Photo(
            photoPaths = selectedPaths,
            title,
            title + DateUtil.format(time),
            cardType ?: "",
            0, time
        )
        Intent().apply {
            putExtra("photos", data)
            // The caller receives result code 701 with the Photo under "photos".
            setResult(701, this)
            finish()
        }
    }

    private fun loadImages(context: Context) {
        photoList.clear()
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val contentResolver: ContentResolver = context.contentResolver
        // Asks for all columns of every external image, with no filter or sort order.
        val cursor = contentResolver.query(uri, null, null, null, null)
        // Returns early only below ICE_CREAM_SANDWICH; otherwise a null or empty cursor falls
        // through and the null-guarded loop adds nothing.
        if (cursor == null || cursor.count <= 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                cursor?.close()
                return
            }
        }
        while (cursor != null && cursor.moveToNext()) {
            val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
            // Takes everything after the last dot in the full path.
            val fileSuffix = path.substring(path.lastIndexOf(".") + 1, path.length).lowercase()
            // A path without a dot yields the whole lowercased path as its suffix, which matches
            // none of these four.
            if (fileSuffix == "jpg" || fileSuffix == "png" ||
                fileSuffix == "jpeg" || fileSuffix == "bmp"
            ) {
                // Rows whose file is no longer on disk are dropped.
                if (File(path).exists()) {
                    val photo = PhotoItem().apply {
                        this.path = path
                    }
                    photoList.add(photo)
                }
            }
        }
        try {
            cursor?.close()
        } catch (_: Exception) {
        }
        findViewById<RecyclerView>(R.id.rv_photo_album).run {
            adapter = this@PhotoAlbumActivity.adapter
            this@PhotoAlbumActivity.adapter.setNewData(photoList)
        }
    }

    private fun updateProgress(currentProgress: Int) {
        // 更新UI（注意线程安全）
        runOnUiThread {
            // 更新进度弹窗
            if (progressDialog?.dialog?.isShowing == true) {
                // Skipped while the dialog is not showing; the total passed is selectedCount, e.g.
                // 2 of 3.
                progressDialog?.updateProgress(currentProgress, selectedCount)
            }
        }
    }

}
