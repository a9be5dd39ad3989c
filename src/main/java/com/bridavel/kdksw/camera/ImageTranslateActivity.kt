/*
 * Shows a photo passed in through the intent, sends a compressed copy of it for image translation,
 * and displays the translated picture that comes back as Base64 text. onCreateView reads the
 * extras, loads the photo and calls startTranslation. That method compresses the photo, gets an
 * access token using stored keys, and hands the request to getTranslation, which decodes the
 * result into bitmap and shows the save and retake buttons. bitmap and pasteImg are shared by the
 * result handler, the original/translated toggle and the save handler, and both must be set before
 * toggling or saving does anything. Every failure path clears them and opens a dialog whose
 * confirm closes the screen; saving records a PNG through the view model and then finishes with
 * result code 996.
 */
package com.bridavel.kdksw.camera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.welbeno.scan.base.BaseActivity
import com.bumptech.glide.Glide
import com.obmeren.identify.IdentyViewModel
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.widget.dialog.ProgressDialogFragment
import com.yn.magnifier.leying.R
import app.data.common.PhotoDaoBean as SaveData
import app.cookies.util.runIfActivity as checkPermissionSync
import app.cookies.util.saveBitmap
import common.lib.base.dialog.ConfirmDialog
import common.lib.base.file.FileUtil
import app.vision.api.ServiceModule
import app.util.common.ClickBinder as ClickUtil
import common.util.tools.DateUtil
import app.utils.location.ConfigStore as SPUtils
import core.common.util.StatusBarHelper as StatusBarUtil
import common.util.tools.ToastUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit

class  ImageTranslateActivity : BaseActivity<IdentyViewModel>() {

    /**
     * Created on the first tap of the language row and reused afterwards; its select listener is
     * replaced each time it is shown.
     */
    var languageDialog: LanguageDialog? = null

    /**
     * One dialog shared by the back/close confirm and the retake confirm, so its title, message
     * and listener are reassigned every time it is shown.
     */
    var exitDialog: ConfirmDialog? = null

    var loadingDialog: ProgressDialogFragment? = null

    // 原始图片与译图切换
    private var bitmap: Bitmap? = null

    /**
     * Built once on the first failed translation and reused by every later failure.
     */
    var retakeDialog: ConfirmDialog? = null

    /**
     * Path taken from the "photos" extra; it is both the image shown as the original and the file
     * that is compressed and uploaded.
     */
    private var photoPath: String? = null

    /**
     * Base64 text of the translated image from the last response; set to an empty string whenever
     * a translation fails.
     */
    var pasteImg: String? = null

    private var translated = false

    /**
     * Timer that hides the toggle hint; it is disposed on destroy and before each tap-driven hint
     * so an older countdown cannot hide the new text early.
     */
    var disposable: Disposable? = null

    /**
     * Defaults used only if onCreateView never replaces them; the language dialog later overwrites
     * all four values.
     */
    private var from = "auto"
    private var to = "en"
    private var fromTxt = "自动检测"
    private var toTxt = "英语"

    /**
     * 1 while the translated bitmap is on screen and 0 while the original photo is; the image tap
     * flips it.
     */
    var translateMode = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_translation_result
    }

    override fun createViewModel(): IdentyViewModel {
        return getViewModel(clazz = IdentyViewModel::class)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending hint timer so its completion does not change a view after the activity
        // is gone.
        disposable?.dispose()

    }

    override fun onBackPressed() {
        // Back goes through the confirm dialog instead of closing the screen at once.
        showExitDialog()
    }

    override fun initData() {
        viewModel
    }

    override fun initListener() {
    }

    override fun onCreateView(savedInstanceState: Bundle?) {

        val rl_top = findViewById<RelativeLayout>(R.id.rl_top)
        StatusBarUtil.setPaddingTop(this, rl_top)
        ImmersionBar.with(this).statusBarDarkFont(false).init()

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            showExitDialog()

        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            showExitDialog()

        }
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            showExitDialog()

        }

        intent?.let {
            photoPath = it.getStringExtra("photos")
            // String?.toString() turns a missing extra into the literal text "null", which then
            // replaces the default value.
            from = it.getStringExtra("from").toString()
            to = it.getStringExtra("to").toString()
            fromTxt = it.getStringExtra("fromTxt").toString()
            toTxt = it.getStringExtra("toTxt").toString()
            findViewById<TextView>(R.id.tv_form).text = fromTxt
            findViewById<TextView>(R.id.tv_to).text = toTxt

        }

        // 初始化图片
        if (photoPath != null) {
            Glide.with(this)
                .load(photoPath)
                .into(findViewById<ImageView>(R.id.iv_translation_content))
        }


        // startTranslation uses photoPath!!, so it only runs when a path arrived through the
        // intent.
        if (photoPath != null) {

            startTranslation()
        }

        // 保存译图
        ClickUtil.setOnClick(findViewById(R.id.tv_save)) {
            checkPermissionSync {
                // Both values are set only after a successful translation, so before that point,
                // or after a failure, a tap shows the no-text dialog. Once they are set, saving
                // goes ahead only while translated is false.
                if (!pasteImg.isNullOrEmpty() && bitmap != null) {
                    if (!translated) {
                        translatePhoto()
                    }
                } else {
                    showNoTextDialog()
                }
            }
        }
        ClickUtil.setOnClick(findViewById(R.id.tv_agin_shoot)) {
            checkPermissionSync {
                if (exitDialog == null) {
                    exitDialog = ConfirmDialog(
                        this,
                        "重拍替换",
                        "重拍替换将删除当前图片，确定重拍吗？"
                    )
                }
                // The confirm listener is set again on each tap because the exit dialog may have
                // been built by showExitDialog with the same finishing action.
                exitDialog?.setOnConfirm(object : ConfirmDialog.OnConfirmListener {
                    override fun onConfirm() {
                        finish()
                    }
                })

                exitDialog?.show()
                // Because the dialog object is shared with showExitDialog, the retake wording is
                // written back after show, and so replaces any earlier text.
                exitDialog?.title = "重拍替换"
                exitDialog?.message = "重拍替换将删除当前图片，确定重拍吗？"
            }
        }
        // 图片切换原图/译图

        ClickUtil.setOnClick(findViewById(R.id.iv_translation_content)) {
            // Until a translated image exists there is nothing to switch to, so the tap is
            // ignored.
            if (pasteImg.isNullOrEmpty() || bitmap == null) {
                return@setOnClick
            }

            // Example: with mode 1 (translated shown) a tap reloads the original from photoPath
            // and sets 0; the next tap puts bitmap back and sets 1.
            if (translateMode == 1) {
                photoPath?.let {
                    Glide.with(this)
                        .load(it)
                        .into(findViewById<ImageView>(R.id.iv_translation_content))
                }
                translateMode = 0
            } else {
                findViewById<ImageView>(R.id.iv_translation_content).setImageBitmap(bitmap)
                translateMode = 1
            }
            disposable?.dispose()

            showQhTip(translateMode)
        }


        ClickUtil.setOnClick(findViewById<RelativeLayout>(R.id.ly_translation)) {

            if (languageDialog == null) {
                languageDialog = LanguageDialog(this)
            }
            languageDialog?.show(supportFragmentManager)
            // Choosing a new language pair updates both labels and runs a fresh translation of the
            // same photo.
            languageDialog?.setOnSelectListener { mfrom, mto, mfromTxt, mtoTxt ->
                from = mfrom
                to = mto
                fromTxt = mfromTxt
                toTxt = mtoTxt

                findViewById<TextView>(R.id.tv_form).text = fromTxt
                findViewById<TextView>(R.id.tv_to).text = toTxt
                startTranslation()
            }
        }


    }


    /**
     * Takes the new mode, shows a hint naming the image a tap will bring up, and starts the timer
     * that hides it.
     */
    private fun showQhTip(mode: Int) {
        translateMode = mode
        findViewById<TextView>(R.id.tv_qh).visibility = View.VISIBLE
        if (translateMode == 1) {
            findViewById<TextView>(R.id.tv_qh).text = "点击图片切换原图"
        } else {
            findViewById<TextView>(R.id.tv_qh).text = "点击图片切换译图"
        }
        // 提示显示约 4 秒后隐藏
        disposable = Observable.intervalRange(0, 4, 0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { }
            .doOnComplete { findViewById<TextView>(R.id.tv_qh).visibility = View.GONE }
            .subscribe()
    }


    /**
     * Shows a loading dialog, writes bitmap to a file and asks the view model to store a record
     * that points at that file.
     */
    private fun translatePhoto() {
        if (loadingDialog == null){
            loadingDialog = ProgressDialogFragment(this, 1)
        }
        loadingDialog?.show(supportFragmentManager)


        // Writes the translated bitmap, not the original photo, to a new timestamp-named PNG.
        // Nothing is recorded if writing fails; the loading dialog is then closed with a message.
        val file = FileUtil.createFile(this, "${System.currentTimeMillis()}.png")
        if (bitmap!!.saveBitmap(file)) {

            val timestamp = System.currentTimeMillis()
            val saveData = SaveData().apply {
                setFlag(false)
                setTitle("拍照翻译${DateUtil.format(timestamp )}")
                setTime(timestamp)
                setMode(0)
                setType(6)
                // The record's image list is a JSON array holding the single saved file path.
                setImages(Gson().toJson(listOf(file.absolutePath).toMutableList()))
            }
            viewModel.saveTranslation(saveData, "translation_save_insert")
            // The observer waits for the view model text to match the same tag passed to
            // saveTranslation. Only then does it close the dialog, set the "isrefresh" flag,
            // return result 996 and finish.
            viewModel.text.observe(this@ImageTranslateActivity) {
                if (it.equals("translation_save_insert")) {
                    loadingDialog?.dismiss()
                    SPUtils.put("isrefresh", true)
                    ToastUtil.show("保存成功")

                    val resultIntent = Intent()

                    setResult(996, resultIntent)

                    finish()

                }
            }

        } else {
            loadingDialog?.dismiss()
            ToastUtil.show("保存失败")
        }

    }

    // 开始翻译

    private fun startTranslation() {
        // Puts the screen into its scanning state: close visible, save and retake hidden, scanner
        // shown with empty text. A successful result later reverses this.
        findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.GONE
        findViewById<TextView>(R.id.tv_save).visibility = View.GONE
        findViewById<ScannerView>(R.id.scanner_view).setText("")
        findViewById<ScannerView>(R.id.scanner_view).visibility = View.VISIBLE

        val builder = Luban.with(this)
        // photoPath must be non-null here; the compressed copy, not the original file, is what
        // gets uploaded.
        builder.load(photoPath!!)
        // Luban leaves files below this size in kilobytes uncompressed.
        builder.ignoreBy(100)
        builder.setCompressListener(object : OnCompressListener {

            override fun onSuccess(file: File) {
                // The request runs in the activity's scope on the main thread, so the view updates
                // that follow need no thread switch, and closing the activity cancels it.
                lifecycleScope.launch {
                    try {
                        val map = HashMap<String, Any>()
                        map["grant_type"] = "client_credentials"
                        // Both credentials are read from the stored configuration at request time,
                        // so a change to them applies to the next translation.
                        map["client_id"] = SPUtils.getString("baidu_ak")
                        map["client_secret"] = SPUtils.getString("baidu_sk")
                        val tokenResult = ServiceModule(3).getService().fetchOAuthToken(map)

                        // The token result is turned back into JSON to read access_token.
                        // getString throws when the key is absent, and the surrounding catch
                        // then shows the no-text dialog instead of requesting a translation.
                        val jsonObject = JSONObject(Gson().toJson(tokenResult))
                        val accessToken = jsonObject.getString("access_token")
                        if (accessToken.isNotEmpty()) {
                            val hashMap = HashMap<String, RequestBody>()
                            // Each value is sent as its own form part, next to the image part
                            // named "image".
                            hashMap["from"] = createTextPart(from)
                            hashMap["to"] = createTextPart(to)
                            hashMap["v"] = createTextPart("3")
                            hashMap["paste"] = createTextPart("1")
                            getTranslation(accessToken, hashMap, createImagePart(file, "image"))
                        }
                    } catch (e: Exception) {
                        // A cancelled request (the activity closed) is let through untouched.
                        if (e is CancellationException) throw e
                        // 获取令牌失败时提示，确认后关闭
                        showNoTextDialog()
                    }
                }
            }

            override fun onStart() {

            }

            // Compression errors are not handled, so in that case no request is made and the
            // scanner stays visible.
            override fun onError(e: Throwable) {
            }
        })

        builder.launch()

    }

    /**
     * Sends the translation request in the activity's scope. Code 0 with a non-null data block
     * counts as success; anything else, including an empty pasteImg, ends in the shared failure
     * reset.
     */
    private fun getTranslation(
        accessToke: String,
        hashMap: HashMap<String, RequestBody>,
        multPart: MultipartBody.Part
    ) {

        lifecycleScope.launch {
            try {
                val tranRepo = ServiceModule(3)
                val response = tranRepo.getService().translateImage(accessToke, hashMap, multPart)

                try {
                    // A response that does not fit the success rule goes to the else branch, and
                    // an exception while reading it goes to the inner catch; both give the same
                    // reset.
                    if (response.code == 0 && response.data != null) {
                        val data = response.data
                        pasteImg = data?.pasteImg
                        // A successful response with no image text is treated as no text found,
                        // and returns before any decoding.
                        if (pasteImg.isNullOrEmpty()) {
                            // 空值或空字符串
                            bitmap = null
                            pasteImg = ""
                            findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.GONE
                            findViewById<TextView>(R.id.tv_save).visibility = View.GONE
                            findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
                            showNoTextDialog()
                            return@launch
                        }

                        checkPermissionSync {
                            findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_save).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
                            findViewById<ScannerView>(R.id.scanner_view).visibility = View.GONE
                            ToastUtil.show("翻译成功")
                            // The returned text is Base64 of an encoded image. If decodeByteArray
                            // cannot read the bytes it gives null, and the toggle and save taps
                            // then do nothing useful.
                            val bytes = Base64.decode(pasteImg, Base64.DEFAULT)
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            findViewById<ImageView>(R.id.iv_translation_content).setImageBitmap(bitmap)
                            // Mode 1 here matches the translated bitmap just put on screen.
                            showQhTip(1)
                        }

                    } else {
                        bitmap = null
                        pasteImg = ""
                        findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_save).visibility = View.GONE
                        findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
                        showNoTextDialog()
                    }
                } catch (e: Exception) {
                    bitmap = null
                    pasteImg = ""
                    findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_save).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
                    showNoTextDialog()
                }


            } catch (error: Exception) {
                // Cancellation from the activity closing is rethrown so the coroutine ends instead
                // of opening a dialog on a closing screen.
                if (error is CancellationException) throw error
                // Network or parsing failures clear the result and restore the close-only layout
                // before showing the dialog.
                bitmap = null
                pasteImg = ""
                findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.GONE
                findViewById<TextView>(R.id.tv_save).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
                showNoTextDialog()
            }
        }
    }

    /**
     * Every failure path ends here, and confirming the dialog closes the activity.
     */
    private fun showNoTextDialog() {
        if (retakeDialog == null) {
            retakeDialog = ConfirmDialog(
                this,
                "",
                "没有检测到您要翻译的文字，请确认拍摄文字清晰，语言方向正确",
                false
            )
        }

        retakeDialog?.show()

        // The listener is set after show, and again on every call, always to the same finishing
        // action.
        retakeDialog?.setOnConfirm(object : ConfirmDialog.OnConfirmListener {
            override fun onConfirm() {
                finish()
            }

        })

    }

    /**
     * Builds a form-data part with the given field name and the file's own name, streaming the
     * file content as the body.
     */
    fun createImagePart(file: File, params: String): MultipartBody.Part {
        val requestBody = file.asRequestBody("File".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(params, file.name, requestBody)
    }

    /**
     * Wraps a plain string as a request body so it can be sent as a named multipart field.
     */
    fun createTextPart(text: String): RequestBody {
        return text.toRequestBody("multipart/form-data".toMediaTypeOrNull())
    }


    /**
     * 显示退出提示
     */
    fun showExitDialog() {
        // Created on first use, either here or by the retake button, and afterwards shared by
        // both.
        if (exitDialog == null) {
            exitDialog = ConfirmDialog(
                this,
                "提示",
                "返回将放弃已拍摄页面，确认返回吗？"
            )
        }
        exitDialog?.setOnConfirm(object : ConfirmDialog.OnConfirmListener {
            override fun onConfirm() {
                finish()
            }
        })

        exitDialog?.show()
        // The title and message are written after show because the retake button may have left its
        // own text on the shared dialog.
        exitDialog?.title = "提示"
        exitDialog?.message = "返回将放弃已拍摄页面，确认返回吗？"


    }
}
