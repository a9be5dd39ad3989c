package com.welbeno.camera2.activity

import android.util.Base64
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import app.data.remote.repository.MainRepository
import app.util.common.FileUtils
import com.app.bean.WordsResultBean
import com.bumptech.glide.Glide
import com.feature.model.result.ApiOutcome
import com.widget.dialog.ProgressDialogFragment
import com.yn.magnifier.leying.R
import common.util.tools.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The pager's page-change hook: a page change needs nothing more. */
class PageSelectAction : () -> Unit {
    /**
     * A page change triggers nothing, so swiping between pages never resets the crop or the
     * straighten bar.
     */
    override fun invoke() {}
}

/** 裁剪: the crop view on the current page. */
class CorpPhotoAction(private val activity: PhotoEditActivity) : () -> Unit {
    override fun invoke() = activity.setCropVisible(true)
}

/** 转正 of the two-image card view: the pages in the pager, with the straighten bar. */
class ToLeftOneAction(private val activity: PhotoEditActivity) : () -> Unit {
    override fun invoke() {
        // The thumbnails are given the pages before the layout appears, so the straighten bar
        // opens on the current pages.
        activity.getThumbAdapter().setData(activity.photo!!.images)
        activity.showBasicLayout()
    }
}

/** Confirm of the straighten bar: the straightened pages become the card's two images. */
class LeftCompleteAction(private val activity: PhotoEditActivity) : () -> Unit {
    override fun invoke() {
        val pages = activity.photo!!.images!!
        // This is a copy, so later changes to the pager's list do not reach the card's saved
        // images.
        activity.editedPhoto?.images = ArrayList(pages)
        Glide.with(activity).load(pages[0]).into(activity.findViewById<ImageView>(R.id.iv_one))
        // A one-page card leaves the second image view as it was.
        if (pages.size > 1) Glide.with(activity).load(pages[1]).into(activity.findViewById<ImageView>(R.id.iv_two))
        activity.showResultLayout()
    }
}

/**
 * 完成: text recognition (type 2) recognises the text of every page and shows it in the result
 * sheet, one entry a page; the other types save the record and close with result 999.
 */
class CompleteAction(private val activity: PhotoEditActivity) : () -> Unit {
    override fun invoke() {
        // Only text recognition goes through the upload, and every other type ends here.
        if (activity.contentType != 2) {
            activity.saveEditedPhotos()
            activity.setResult(999)
            activity.finish()
            return
        }
        // One dialog is kept on the activity and reused. Its show() ignores a second call while it
        // is added.
        if (activity.loadingDialog == null) activity.loadingDialog = ProgressDialogFragment(activity)
        activity.loadingDialog!!.show(activity.supportFragmentManager)
        MainRepository.uploadImage(activity, null, object : MainRepository.UploadListener {
            override fun onSuccess(url: String?) {
                recognise(url!!)
            }

            override fun onError(e: Exception) = fail(e)
        })
    }

    /**
     * Pages are recognised one after another, in page order. The first failure aborts them all and
     * leaves imageList as it was. A reply that is not a Success also fails, at the cast.
     */
    private fun recognise(token: String) = activity.lifecycleScope.launch {
        val repository = activity.getViewModel()!!.cameraRepository
        val pages = try {
            activity.photo!!.images!!.map { path ->
                val image = Base64.encodeToString(FileUtils.readBytes(path), Base64.NO_WRAP)
                val reply = withContext(Dispatchers.IO) { repository.textIdentyRequest(token, hashMapOf("image" to image)) }
                // The recognised lines of a page are joined by newlines. A reply without words
                // gives an empty entry.
                WordsResultBean((reply as ApiOutcome.Success).data?.wordsResult.orEmpty().joinToString("\n") { it.words.orEmpty() })
            }
        } catch (e: Exception) {
            return@launch fail(e)
        }
        activity.loadingDialog?.dismiss()
        // The list is replaced only after every page succeeded, so the sheet never shows a partial
        // set.
        activity.imageList.clear()
        activity.imageList.addAll(pages)
        activity.showActionDialog(2)
    }

    private fun fail(e: Exception) {
        activity.loadingDialog?.dismiss()
        ToastUtil.showToast("识别失败")
    }
}
