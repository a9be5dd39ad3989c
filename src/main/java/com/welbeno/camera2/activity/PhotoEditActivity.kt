/*
 * Shows a set of captured images in a ViewPager2 with a page counter and previous/next arrows, and
 * sets the title and bottom buttons from the integer contentType read from the launching Intent.
 * Most taps are wrapped in LocationHelper.runAfterCheck or runWithCheck together with an action
 * object that receives this activity, and those objects work on the shared fields photo,
 * marketPhoto, editedPhoto, currentPosition, imageList and loadingDialog. Recognition results from
 * the view model are written into imageList and shown in a PhotoEditFragment. Choices made in that
 * sheet either page the pager, return the photos to the caller, or save a PhotoDaoBean through
 * insertFile and finish once the view model reports "save_insert". Results from screens started
 * elsewhere with request codes 600 and 777 either replace the current image or end the screen.
 */
package com.welbeno.camera2.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.baidu.ocr.ui.crop.CropView
import com.bumptech.glide.Glide
import com.obmeren.identify.IdentyViewModel
import com.google.gson.Gson
import com.widget.dialog.ProgressDialogFragment
import com.welbeno.camera2.base.BaseActivity
import com.app.bean.WordsResultBean
import com.photo.bean.Photo
import com.welbeno.camera2.*
import com.welbeno.camera2.RotatePhotoTask as ToLeftAction
import com.welbeno.camera2.CompressAndUploadAction as RecognizeAction
import com.welbeno.camera2.RetakeDialogConfirmAction as AginShootAction
import com.recognition.model.RecognitionItem
import common.util.tools.ToastUtil
import com.yn.magnifier.leying.R
import app.cookies.LocationHelper
import app.ui.dialog.ConfirmDialog
import app.util.common.ClickBinder
import app.utils.location.ConfigStore
import core.common.util.StatusBarHelper as StatusBar
import app.data.common.PhotoDaoBean
import common.lib.base.file.FileUtil
import base.ui.common.dialog.WatermarkDialog
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * The view model type is nullable, so every use in this class unwraps it with getViewModel()!!,
 * which throws if createViewModel returned null.
 */
class PhotoEditActivity : BaseActivity<IdentyViewModel?>() {
    /**
     * In this file it is created only by action 1 of the action sheet. updateLoadingProgress
     * writes to it only while its dialog is showing. Recognition results and request errors
     * dismiss it.
     */
    var loadingDialog: ProgressDialogFragment? = null
    private val thumbnailAdapter: PreviewImageAdapter by lazy { PreviewImageAdapter(this) }
    /**
     * Set by onPageSelected. onActivityResult uses it as the index to replace in photo and
     * marketPhoto, so it must track the page that was on screen when the editor was started.
     */
    var currentPosition: Int = 0
    var tipDialog: ConfirmDialog? = null

    var photo: Photo? = null
    /**
     * Read from the "contentType" extra and defaults to 0. It picks the title (0 to 10), which
     * buttons are shown, and the position passed to showActionDialog from showRecognition.
     */
    var contentType: Int = 0
    var actionDialog: PhotoEditFragment? = null
    var cardType: String? = null
    /**
     * When true, the delete icon is hidden, and action 1 returns the photos with result 1009
     * instead of inserting a database record.
     */
    var isEdit: Boolean = false
    /**
     * The first time the fragment is built, this same list object is handed to PhotoEditFragment.
     * showRecognition clears and refills this object rather than assigning a new list.
     */
    var imageList: MutableList<WordsResultBean> = ArrayList<WordsResultBean>()

    /**
     * Built in initView for the three double-image card types from a fresh ArrayList copy of
     * photo.images, so adding to or removing from its list does not change photo's list.
     */
    var editedPhoto: Photo? = null

    /**
     * When non-null, it takes precedence over photo as the crop source and as the "photos" extra
     * returned to the caller. saveWatermarkedBitmap writes new paths into it.
     */
    var marketPhoto: Photo? = null //裁剪后的图片
    var watermarkDialog: WatermarkDialog? = null
    var pendingTask: (() -> Unit)? = null
    val thumbAdapter: PreviewImageAdapter @JvmName("thumbAdapterValue") get() = thumbnailAdapter
    override fun createViewModel(): IdentyViewModel? {
        // Resolves the view model through Koin's getViewModel extension for activities.
        return getViewModel(clazz = IdentyViewModel::class)
    }

    override fun getLayoutResId(): Int {
        return 2131427368
    }

    /**
     * Left empty; all view setup is done in initView.
     */
    override fun onInitViews() {
    }

    override fun onInitData() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // All three result cases run inside one try block. An exception thrown in any of them is
        // caught and dropped without logging, so a partly applied update can remain.
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // Only the first path of the returned Photo is used. For example, with currentPosition
            // 2 and returned images [a, b], photo.images[2] becomes a and, if marketPhoto exists,
            // marketPhoto.images[2] also becomes a.
            if (requestCode == 600 && resultCode == 601) {
                if (data != null) {
                    val photos: Photo? = data.getParcelableExtra<Photo?>("photos")
                    if (photos != null && photos.images != null && photos.images!!.size > 0) {
                        if (photo != null) {
                            photo!!.images!!.set(currentPosition, photos.images!!.get(0))
                            if (marketPhoto != null) {
                                marketPhoto!!.images!!
                                    .set(currentPosition, photos.images!!.get(0))
                            }
                            // Only the changed page is redrawn, so the other pages keep their
                            // loaded images.
                            getThumbAdapter().notifyItemChanged(currentPosition)
                        }
                    }
                }
            }
            if (requestCode == 777 && resultCode == 778) { //保存并退出
                // saveEditedPhotos only hands the record to the view model. The activity sets
                // result 999 and finishes straight away without waiting for the insert.
                saveEditedPhotos()
                setResult(999)
                finish()
            }
            if (requestCode == 777 && resultCode == 779) { //退出不保存
                setResult(999)
                finish()
            }
        } catch (e: Exception) {
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBar.setup(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBar.setLight(this, false)
        // Extras are read before any view is configured, because the title, button choices and
        // adapter data below all depend on them.
        val intent: Intent? = getIntent()
        if (intent != null) {
            photo = intent.getParcelableExtra<Photo?>("photos")
            contentType = intent.getIntExtra("contentType", 0)
            cardType = intent.getStringExtra("cardType")
            isEdit = intent.getBooleanExtra("isEdit", false)
            if (isEdit) {
                // Hiding the delete icon in edit mode means RemoveCurrentPhotoAction cannot be
                // reached from this screen.
                findViewById<View>(R.id.iv_delete).setVisibility(View.GONE)
            }
        }
        findViewById<View>(R.id.iv_back).setOnClickListener(View.OnClickListener {
            showExitConfirm()
        })
        // These five recognition types get a retake entry in tv_right. Every other type leaves
        // tv_right as it is in the layout.
        if (contentType == 3 //红酒识别
            || contentType == 7 //营业执照核验
            || contentType == 8 //地标识别

            || contentType == 9 //车型识别
            || contentType == 10 //印章识别
        ) {
            findViewById<TextView>(R.id.tv_right).setText("重拍")
            findViewById<TextView>(R.id.tv_right)
                .setOnClickListener(View.OnClickListener { v: View? ->
                    onRetakeClick(
                        v
                    )
                })
        }


        // A contentType outside 0 to 10 matches no branch, so the layout's own title stays.
        when (contentType) {
            0 -> {
                findViewById<TextView>(R.id.tv_title).setText("文件扫描")
            }

            1 -> {
                findViewById<TextView>(R.id.tv_title).setText("证件扫描")
            }

            2 -> {
                findViewById<TextView>(R.id.tv_title).setText("文字识别")
            }

            3 -> {
                findViewById<TextView>(R.id.tv_title).setText("红酒识别")
            }

            4 -> {
                findViewById<TextView>(R.id.tv_title).setText("添加水印")
            }

            5 -> {
                findViewById<TextView>(R.id.tv_title).setText("格式转换")
            }

            6 -> {
                findViewById<TextView>(R.id.tv_title).setText("拍照翻译")
            }

            7 -> {
                findViewById<TextView>(R.id.tv_title).setText("营业执照核验")
            }

            8 -> {
                findViewById<TextView>(R.id.tv_title).setText("地标识别")
            }

            9 -> {
                findViewById<TextView>(R.id.tv_title).setText("车型识别")
            }

            10 ->
                findViewById<TextView>(R.id.tv_title).setText("印章识别")
        }

        // One page on each side of the current page is kept built and attached.
        findViewById<ViewPager2>(R.id.imgs_viewpager).setOffscreenPageLimit(1)

        // The adapter is attached only when a Photo arrived. The counter starts at "1/n" because
        // the pager opens at index 0; for example, three images give "1/3".
        if (photo != null) {
            findViewById<ViewPager2>(R.id.imgs_viewpager).setAdapter(getThumbAdapter())
            getThumbAdapter().setData(photo!!.images)
            findViewById<TextView>(R.id.tv_photo_number).setText("1/" + photo!!.images!!.size)
        }


        when (contentType) {
            // String?.equals is Kotlin's null-safe extension, so a null cardType matches none of
            // the three types. Inside this branch photo is unwrapped with !!, so it must be
            // non-null.
            1 -> {
                //判断如果当前所选证件类型,需要进入多图展示的,直接进入证件扫描结果
                if (cardType.equals("身份证")
                    || cardType.equals("户口本(双拼)")
                    || cardType.equals("卡证(双拼)")
                ) {
                    //初始化编辑后的图片列表  value -> editedPhoto
                    val images = ArrayList<String>()
                    // editedPhoto's image list starts as a copy of photo's, and the adapter is
                    // then switched to that copy. The pager's pages therefore come from
                    // editedPhoto's list, not photo's.
                    images.addAll(photo!!.images!!)
                    editedPhoto = Photo(images, photo!!.type, photo!!.name, cardType ?: "", 0, photo!!.time)

                    showTwoImagePreview()
                    if (editedPhoto != null) {
                        getThumbAdapter().setData(editedPhoto!!.images)
                    }
                }
            }

            // Text recognition shows the rotate entry and the next-step button, and hides retake,
            // watermark and the tick-style completion row.
            2 -> {
                //文字识别
                findViewById<TextView>(R.id.tv_to_left).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_corp_photo).setText("裁剪图片")
                findViewById<TextView>(R.id.tv_agin_shoot).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_wate_matermark).setVisibility(View.GONE)
                findViewById<TextView>(R.id.complte_next).setVisibility(View.VISIBLE)
                findViewById<LinearLayout>(R.id.complte_dui).setVisibility(View.GONE)
            }

            // Wine, landmark, car and seal recognition hide the editing buttons and the completion
            // row, leaving only the immediate-recognition button.
            3, 8, 9, 10 -> {
                findViewById<TextView>(R.id.tv_corp_photo).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_agin_shoot).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_wate_matermark).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.ly_complte).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_immediate_verification).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_immediate_verification).setText("立即识别")
            }

            // Type 7 uses the same layout as 3, 8, 9 and 10; only the button label differs.
            7 -> {
                //营业执照核验
                findViewById<TextView>(R.id.tv_corp_photo).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_agin_shoot).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_wate_matermark).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.ly_complte).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_immediate_verification).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_immediate_verification).setText("立即核验")
            }

        }


        findViewById<ViewPager2>(R.id.imgs_viewpager).registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // currentPosition is recorded before anything else, so the action objects and
                    // onActivityResult always see the page just selected.
                    currentPosition = position
                    if (position != 0) {
                        // PageSelectAction runs for every page except the first. The initial page
                        // 0 therefore never triggers it.
                        LocationHelper.runAfterCheck(
                            this@PhotoEditActivity,
                            PageSelectAction()
                        )
                    }
                    // The counter and arrow states use photo.images size even when the adapter
                    // holds editedPhoto's list.
                    if (photo != null) {
                        val current = position + 1
                        findViewById<TextView>(R.id.tv_photo_number).setText(
                            current.toString() + "/" + photo!!
                                .images!!.size
                        )
                        // Arrow state by case: with one image both arrows are disabled. On the
                        // first page of several, only next is enabled. On the last page only back
                        // is enabled. Any middle page enables both. For example, with 3 images and
                        // position 2, current is 3, which equals the size, so next is turned off.
                        if (photo!!.images!!.size == 1) {
                            findViewById<ImageView>(R.id.iv_next_photo).setEnabled(false)
                            findViewById<ImageView>(R.id.iv_next_photo).setImageResource(2131492897)
                            findViewById<ImageView>(R.id.iv_back_photo).setEnabled(false)
                            findViewById<ImageView>(R.id.iv_back_photo).setImageResource(2131492880)
                        } else {
                            if (current == 1) {
                                findViewById<ImageView>(R.id.iv_back_photo).setEnabled(false)
                                findViewById<ImageView>(R.id.iv_back_photo).setImageResource(2131492880)
                                findViewById<ImageView>(R.id.iv_next_photo).setEnabled(true)
                                findViewById<ImageView>(R.id.iv_next_photo).setImageResource(2131492897)
                            } else if (current == photo!!.images!!.size) {
                                findViewById<ImageView>(R.id.iv_next_photo).setEnabled(false)
                                findViewById<ImageView>(R.id.iv_next_photo).setImageResource(2131492897)
                                findViewById<ImageView>(R.id.iv_back_photo).setEnabled(true)
                                findViewById<ImageView>(R.id.iv_back_photo).setImageResource(2131492880)
                            } else {
                                findViewById<ImageView>(R.id.iv_next_photo).setEnabled(true)
                                findViewById<ImageView>(R.id.iv_next_photo).setImageResource(2131492897)
                                findViewById<ImageView>(R.id.iv_back_photo).setEnabled(true)
                                findViewById<ImageView>(R.id.iv_back_photo).setImageResource(2131492880)
                            }
                        }
                    }
                }
            })

        // The arrows move the pager by one page. ViewPager2 clamps the target index to the adapter
        // range, so pressing past either end stays on that end page.
        findViewById<ImageView>(R.id.iv_back_photo).setOnClickListener(View.OnClickListener { v: View? ->
            onPrevPhotoClick(
                v
            )
        })
        findViewById<ImageView>(R.id.iv_next_photo).setOnClickListener(View.OnClickListener { v: View? ->
            onNextPhotoClick(
                v
            )
        })
        findViewById<ImageView>(R.id.iv_delete).setOnClickListener(View.OnClickListener { v: View? ->
            onDeleteClick(
                v
            )
        })


        // The retake, watermark and copy buttons run their actions only through
        // LocationHelper.runAfterCheck, with this activity as the context.
        ClickBinder.bind(findViewById<TextView>(R.id.tv_agin_shoot), object : ClickBinder.Callback {
            override fun onClick() {
                LocationHelper.runAfterCheck(
                    this@PhotoEditActivity,
                    AginShootAction(this@PhotoEditActivity)
                )
            }
        })


        ClickBinder.bind(
            findViewById<TextView>(R.id.tv_wate_matermark),
            object : ClickBinder.Callback {
                override fun onClick() {
                    LocationHelper.runAfterCheck(
                        this@PhotoEditActivity,
                        WatermarkDialogAction(this@PhotoEditActivity)
                    )
                }
            })

        ClickBinder.bind(findViewById<TextView>(R.id.tv_copy), object : ClickBinder.Callback {
            override fun onClick() {
                LocationHelper.runAfterCheck(
                    this@PhotoEditActivity,
                    CopyPhotoTextAction(this@PhotoEditActivity)
                )
            }
        })

        // The export button is bound to EmptyCallback.
        ClickBinder.bind(findViewById<TextView>(R.id.tv_export), EmptyCallback())

        //裁切照片
        ClickBinder.bind(
            findViewById<TextView>(R.id.tv_corp_photo),
            object : ClickBinder.Callback {
                override fun onClick() {
                    LocationHelper.runAfterCheck(
                        this@PhotoEditActivity,
                        CorpPhotoAction(this@PhotoEditActivity)
                    )
                }
            })

        ClickBinder.bind(
            findViewById<ImageView>(R.id.iv_corp_colse),
            object : ClickBinder.Callback {
                override fun onClick() {
                    // Closing the crop panel restores the normal view and clears the crop source
                    // without saving anything.
                    setCropVisible(false)
                }
            })

        ClickBinder.bind(
            findViewById<ImageView>(R.id.iv_corp_complate),
            object : ClickBinder.Callback {
                override fun onClick() {
                    // The crop confirm button uses runWithCheck rather than runAfterCheck, as does
                    // the immediate-recognition button below.
                    LocationHelper.runWithCheck(
                        this@PhotoEditActivity,
                        CropSaveAction(this@PhotoEditActivity)
                    )
                }
            })

        //转正
        ClickBinder.bind(findViewById<TextView>(R.id.tv_to_left), object : ClickBinder.Callback {
            // ToLeftAction is RotatePhotoTask under an import alias. The same action is bound to
            // tv_to_left_one_action further down.
            override fun onClick() {
                LocationHelper.runAfterCheck(
                    this@PhotoEditActivity,
                    ToLeftAction(this@PhotoEditActivity)
                )
            }
        })

        ClickBinder.bind(
            findViewById<TextView>(R.id.tv_to_left_one),
            object : ClickBinder.Callback {
                override fun onClick() {
                    // The single-step rotate entry, made visible by showTwoImagePreview, runs
                    // ToLeftOneAction.
                    LocationHelper.runAfterCheck(
                        this@PhotoEditActivity,
                        ToLeftOneAction(this@PhotoEditActivity)
                    )
                }
            })


        ClickBinder.bind(
            findViewById<ImageView>(R.id.iv_left_colse),
            object : ClickBinder.Callback {
                override fun onClick() {
                    // Closing the rotate panel switches to the result layout, the reverse of
                    // showBasicLayout.
                    showResultLayout()
                }
            })

        ClickBinder.bind(
            findViewById<ImageView>(R.id.iv_left_complate),
            object : ClickBinder.Callback {
                override fun onClick() {
                    // Confirming the rotate panel runs LeftCompleteAction.
                    LocationHelper.runAfterCheck(
                        this@PhotoEditActivity,
                        LeftCompleteAction(this@PhotoEditActivity)
                    )
                }
            })

        //点击转正，下一步
        ClickBinder.bind(
            findViewById<TextView>(R.id.tv_to_left_one_action),
            object : ClickBinder.Callback {
                override fun onClick() {
                    LocationHelper.runAfterCheck(
                        this@PhotoEditActivity,
                        ToLeftAction(this@PhotoEditActivity)
                    )
                }
            })

        //营业执照核验，五个模块的立刻识别
        ClickBinder.bind(
            findViewById<TextView>(R.id.tv_immediate_verification),
            object : ClickBinder.Callback {
                override fun onClick() {
                    // RecognizeAction is CompressAndUploadAction under an import alias. Its
                    // results come back through the LiveData streams observed in observeViewModel.
                    LocationHelper.runWithCheck(
                        this@PhotoEditActivity,
                        RecognizeAction(this@PhotoEditActivity)
                    )
                }
            })

        //提交
        ClickBinder.bind(
            findViewById<LinearLayout>(R.id.ly_complte),
            object : ClickBinder.Callback {
                override fun onClick() {
                    // CompleteAction handles the completion row shown for the editing types.
                    LocationHelper.runAfterCheck(
                        this@PhotoEditActivity,
                        CompleteAction(this@PhotoEditActivity)
                    )
                }
            })
    }

    override fun onBackPressed() {
        // Back goes through the same confirmation dialog as the back icon instead of closing the
        // screen directly.
        showExitConfirm()
    }

    //裁图设置显示隐藏
    fun setCropVisible(show: Boolean) {

        // Showing the crop panel hides the image pages, page index and bottom bar, then shows the
        // crop frame and its toolbar.
        if (show) {
            findViewById<FrameLayout>(R.id.fy_imags).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.ly_selector_index).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.ly_buttom).setVisibility(View.GONE)
            findViewById<FrameLayout>(R.id.fl_crop).setVisibility(View.VISIBLE)
            findViewById<RelativeLayout>(R.id.ry_corp).setVisibility(View.VISIBLE)

            // The crop source is the current page's path, taken from marketPhoto when it exists
            // and from photo otherwise. The size check guards get(): if marketPhoto exists but has
            // too few images (for example 2 images with current item 2), no path is set, and photo
            // is not used instead.
            if (marketPhoto != null) {
                if (marketPhoto!!.images!!.size > findViewById<ViewPager2>(R.id.imgs_viewpager).getCurrentItem()) {
                    findViewById<CropView>(R.id.crop_view).setFilePath(
                        marketPhoto!!.images!!.get(
                            findViewById<ViewPager2>(
                                R.id.imgs_viewpager
                            ).getCurrentItem()
                        )
                    )
                }
            } else if (photo!!.images!!.size > findViewById<ViewPager2>(R.id.imgs_viewpager).getCurrentItem()) {
                findViewById<CropView>(R.id.crop_view).setFilePath(
                    photo!!.images!!.get(
                        findViewById<ViewPager2>(
                            R.id.imgs_viewpager
                        ).getCurrentItem()
                    )
                )
            }
        } else {
            findViewById<FrameLayout>(R.id.fy_imags).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.ly_selector_index).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.ly_buttom).setVisibility(View.VISIBLE)
            findViewById<FrameLayout>(R.id.fl_crop).setVisibility(View.GONE)
            findViewById<RelativeLayout>(R.id.ry_corp).setVisibility(View.GONE)
            // Passing null clears the file held by CropView when the panel closes.
            findViewById<CropView>(R.id.crop_view).setFilePath(null)
        }
    }

    //重拍
    private fun onRetakeClick(view: View?) {
        // Retake goes through RetakeDialogAction. The retake button bound in the loop above uses
        // AginShootAction, an alias of RetakeDialogConfirmAction.
        LocationHelper.runAfterCheck(
            this@PhotoEditActivity,
            RetakeDialogAction(this@PhotoEditActivity)
        )
    }

    //删除当前图片
    private fun onDeleteClick(view: View?) {
        // Deletion is handed to RemoveCurrentPhotoAction, which receives this activity and can
        // read currentPosition.
        LocationHelper.runAfterCheck(
            this@PhotoEditActivity,
            RemoveCurrentPhotoAction(this@PhotoEditActivity)
        )
    }

    //点击 下一张
    private fun onNextPhotoClick(view: View?) {
        // Moves forward one page; the pager clamps the index at the last page.
        findViewById<ViewPager2>(R.id.imgs_viewpager).setCurrentItem(
            findViewById<ViewPager2>(
                R.id.imgs_viewpager
            ).getCurrentItem() + 1
        )
    }

    //点击上一张
    private fun onPrevPhotoClick(view: View?) {
        // Moves back one page; the pager clamps the index at page 0.
        findViewById<ViewPager2>(R.id.imgs_viewpager).setCurrentItem(
            findViewById<ViewPager2>(
                R.id.imgs_viewpager
            ).getCurrentItem() - 1
        )
    }

    fun getThumbAdapter(): PreviewImageAdapter {
        // Returns the same lazily created instance as the thumbAdapter property.
        return thumbnailAdapter
    }

    /**
     * Switches to the single-image view with the rotate panel open and the bottom bar hidden.
     */
    fun showBasicLayout() {
        findViewById<FrameLayout>(R.id.fy_imags).setVisibility(View.VISIBLE)
        findViewById<NestedScrollView>(R.id.nv_img_two).setVisibility(View.GONE)
        findViewById<RelativeLayout>(R.id.ry_to_left).setVisibility(View.VISIBLE)
        findViewById<LinearLayout>(R.id.ly_buttom).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.ly_selector_index).setVisibility(View.VISIBLE)
    }

    /**
     * 显示两图预览界面
     */
    fun showTwoImagePreview() {
        // The two-image preview always loads the first image of photo, and loads the second only
        // when photo has at least two. With one image, iv_two keeps whatever it showed before.
        // Images come from photo, not from editedPhoto.
        findViewById<NestedScrollView>(R.id.nv_img_two).setVisibility(View.VISIBLE)
        findViewById<FrameLayout>(R.id.fy_imags).setVisibility(View.GONE)

        Glide.with(this).load(photo!!.images!!.get(0)).into(
            findViewById<ImageView>(R.id.iv_one)
        )
        if (photo!!.images!!.size >= 2) {
            Glide.with(this).load(photo!!.images!!.get(1))
                .into(findViewById<ImageView>(R.id.iv_two))
        }
        // Cropping and retake are hidden here, and the single-step rotate entry is shown in their
        // place.
        findViewById<TextView>(R.id.tv_corp_photo).setVisibility(View.GONE)
        findViewById<TextView>(R.id.tv_agin_shoot).setVisibility(View.GONE)
        findViewById<TextView>(R.id.tv_to_left_one).setVisibility(View.VISIBLE)
        findViewById<LinearLayout>(R.id.ly_selector_index).setVisibility(View.GONE)
    }

    fun showResultLayout() {
        // Shows the two-image area and the bottom bar, and hides the rotate panel and page index.
        findViewById<FrameLayout>(R.id.fy_imags).setVisibility(View.GONE)
        findViewById<NestedScrollView>(R.id.nv_img_two).setVisibility(View.VISIBLE)
        findViewById<RelativeLayout>(R.id.ry_to_left).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.ly_buttom).setVisibility(View.VISIBLE)
        findViewById<LinearLayout>(R.id.ly_selector_index).setVisibility(View.GONE)
    }

    fun saveEditedPhotos() {
        // Nothing is saved when photo is null. The record uses photo's own paths, not
        // marketPhoto's, and the time is taken at save time.
        if (photo != null) {
            updateLoadingProgress(0)
            val photoDaoBean = PhotoDaoBean()
            val time: Long = System.currentTimeMillis()
            photoDaoBean.setPending(false)
            photoDaoBean.setPhotoName(photo!!.name)
            photoDaoBean.setTime(time)
            photoDaoBean.setStatus(0)
            photoDaoBean.setContentType(contentType)
            photoDaoBean.setCardType(cardType ?: "")
            val imagePaths: MutableList<String?> = ArrayList<String?>()

            val imageCount: Int = photo!!.images!!.size
            // Progress is reported after each path is added. For example, three images give 0, 1,
            // 2, 3, and the images field becomes a JSON array such as ["a","b","c"]. Progress is
            // shown only if the loading dialog is open.
            for (i in 0..<imageCount) {
                imagePaths.add(photo!!.images!!.get(i))
                updateLoadingProgress(i + 1)
            }
            val imagesJson: String = Gson().toJson(imagePaths)
            photoDaoBean.setImages(imagesJson)
            // The tag "save_insert" is the value the observer in showActionDialog waits for before
            // finishing.
            getViewModel()!!.insertFile(photoDaoBean, "save_insert")
        }
    }

    fun showActionDialog(position: Int) {
        // The fragment is built once and reused on later calls. The listener is replaced on every
        // call after show, so it captures the latest position argument.
        if (actionDialog == null) {
            actionDialog = PhotoEditFragment(this, imageList)
        }
        actionDialog!!.show(getSupportFragmentManager())
        actionDialog!!.listener = object : PhotoEditFragment.OnSelectListener {
            override fun onSelect(action: Int) {
                when (action) {
                    0 -> {
                        // Action 0 asks before leaving, the same as the back button.
                        showExitConfirm()
                    }

                    // Action 1 does nothing when photo is null. Otherwise it opens the loading
                    // dialog before choosing between returning the photos and saving them.
                    1 -> if (photo != null) {
                        if (loadingDialog == null) {
                            loadingDialog = ProgressDialogFragment(this@PhotoEditActivity)
                        }
                        loadingDialog!!.show(getSupportFragmentManager())
                        // In edit mode nothing is written to the database. The "isrefresh" flag is
                        // stored, the photos are returned with result 1009 (marketPhoto if
                        // present, otherwise photo), and the screen closes.
                        if (isEdit) {
                            loadingDialog?.dismiss()
                            ConfigStore.put("isrefresh", true)
                            val intent = Intent()
                            if (marketPhoto != null) {
                                intent.putExtra("photos", marketPhoto)

                            } else {
                                intent.putExtra("photos", photo)
                            }
                            setResult(1009, intent)
                            finish()
                        } else {
                            // This branch builds the same record as saveEditedPhotos, but here the
                            // loading dialog is open, so the progress updates are visible.
                            updateLoadingProgress(0)
                            val photoDaoBean = PhotoDaoBean()
                            val time: Long = System.currentTimeMillis()
                            photoDaoBean.setPending(false)
                            photoDaoBean.setPhotoName(photo!!.name)
                            photoDaoBean.setTime(time)
                            photoDaoBean.setStatus(0)
                            photoDaoBean.setContentType(contentType)
                            photoDaoBean.setCardType(cardType ?: "")
                            val imagePaths: MutableList<String?> = ArrayList<String?>()

                            val imageCount: Int = photo!!.images!!.size
                            for (i in 0..<imageCount) {
                                imagePaths.add(photo!!.images!!.get(i))
                                updateLoadingProgress(i + 1)
                            }
                            val imagesJson: String = Gson().toJson(imagePaths)
                            photoDaoBean.setImages(imagesJson)
                            getViewModel()!!.insertFile(photoDaoBean, "save_insert")
                            // A new observer is added each time action 1 is chosen. LiveData
                            // delivers its latest value to a newly added active observer, so a
                            // "save_insert" posted before this line is still seen.
                            getViewModel()!!.text
                                .observe(this@PhotoEditActivity, Observer { given: String? ->
                                    if (given == "save_insert") {
                                        loadingDialog?.dismiss()
                                        ConfigStore.put("isrefresh", true)
                                        val intent = Intent()
                                        // The result depends on position. Position 2 returns 999
                                        // with no extras, and 4 returns 999 with the photos. Any
                                        // other position finishes without calling setResult; for
                                        // example, contentType 3 coming from showRecognition.
                                        when (position) {
                                            2 -> {
                                                setResult(999, intent)
                                            }

                                            4 -> {
                                                if (marketPhoto != null) {
                                                    intent.putExtra("photos", marketPhoto)
                                                } else {
                                                    intent.putExtra("photos", photo)
                                                }
                                                setResult(999, intent)
                                            }
                                        }
                                        finish()
                                    }
                                })
                        }
                    }

                    // Action 3 goes back one page, actions 4 and 7 to 10 go forward one page;
                    // other actions do nothing.
                    3 -> findViewById<ViewPager2>(R.id.imgs_viewpager).setCurrentItem(
                        findViewById<ViewPager2>(R.id.imgs_viewpager).getCurrentItem() - 1
                    )

                    4, 7, 8, 9, 10 -> findViewById<ViewPager2>(R.id.imgs_viewpager).setCurrentItem(
                        findViewById<ViewPager2>(R.id.imgs_viewpager).getCurrentItem() + 1
                    )
                }
            }
        }
    }

    /**
     * 给图片加水印并保存到新文件，成功后替换裁剪后图片列表中对应位置的路径
     */
    fun saveWatermarkedBitmap(bitmap: android.graphics.Bitmap, text: String, i: Int): Boolean {
        // The parameter is copied into a local var because the source bitmap is recycled below and
        // the name is then pointed at the watermarked result, which is what gets written to disk.
        var bitmap = bitmap
        // If watermarking yields null, the method returns false before anything is recycled, so the
        // caller's bitmap stays usable and marketPhoto is untouched.
        val resizeBitmap = LocationHelper.addWatermark(this, bitmap, text) ?: return false
        // 释放原图
        bitmap.recycle()
        bitmap = resizeBitmap
        // The output file is named from the current time in milliseconds with a .png suffix.
        val file = FileUtil.createFile(this, System.currentTimeMillis().toString() + ".png")
        // The log lines read index 0 of both photo and marketPhoto, so both must be non-null and
        // non-empty or this call throws after the source bitmap has been recycled.
        Log.v("fiflepath", photo!!.images!!.get(0))
        Log.v("fiflepathMarket", marketPhoto!!.images!!.get(0))
        val res = LocationHelper.saveBitmap(bitmap, file)
        if (res) {
            // On success only index i of marketPhoto is replaced with the new file's absolute
            // path. photo keeps the original paths.
            marketPhoto!!.images!!.set(i, file.getAbsolutePath())
            Log.v("fiflepath", photo!!.images!!.get(0))
            Log.v("fiflepathMarket", marketPhoto!!.images!!.get(0))
        } else {
            // On failure the watermarked bitmap is recycled as well. The source was recycled
            // earlier, so the caller has no usable bitmap left either way.
            resizeBitmap.recycle()
        }
        return res
    }

    fun updateLoadingProgress(currentFileIndex: Int) {
        // Progress is written only while the dialog window exists and is showing, so calls made
        // before the dialog is open are ignored.
        if (loadingDialog != null && loadingDialog!!.getDialog() != null && loadingDialog!!.getDialog()!!
                .isShowing()
        ) {
            // The total is always photo's image count. For example, updateLoadingProgress(2) with
            // five images reports 2 of 5.
            loadingDialog!!.setProgress(currentFileIndex, photo!!.images!!.size)
        }
    }

    fun showExitConfirm() {
        // The dialog is created once and reused. The confirm listener is set again on each call,
        // and confirming simply finishes without setting a result.
        if (tipDialog == null) {
            tipDialog =
                ConfirmDialog(this@PhotoEditActivity, "提示", "返回将放弃已拍摄页面，确认返回吗？")
        }
        tipDialog!!.setConfirmListener(object : ConfirmDialog.ConfirmListener {
            override fun onConfirm() {
                finish()
            }
        })
        tipDialog!!.show()
        // Title and content are set after show() as well as in the constructor.
        tipDialog!!.setTitle("提示")
        tipDialog!!.setContent("返回将放弃已拍摄页面，确认返回吗？")
    }

    /** Each recognition result goes to the result sheet; a failed request closes the progress dialog. */
    override fun observeViewModel() {
        // All five result streams share one handler, so whichever recognition finishes replaces
        // the sheet's content the same way.
        val vm = getViewModel()!!
        vm.redWineResult.observe(this) { showRecognition(it.result) }
        vm.locationResult.observe(this) { showRecognition(it.result) }
        vm.carResult.observe(this) { showRecognition(it.result) }
        vm.sealResult.observe(this) { showRecognition(it.result) }
        vm.businessLicenseResult.observe(this) { showRecognition(it.result) }
        vm.requestError.observe(this) {
            loadingDialog?.dismiss()
            ToastUtil.showToast("识别失败")
        }
    }

    private fun showRecognition(items: List<RecognitionItem>?) {
        // The progress dialog is closed and the shared list is rebuilt before the sheet opens. The
        // fragment holding the same list object then sees the new entry.
        loadingDialog?.dismiss()
        imageList.clear()
        // All items are joined into one WordsResultBean, one "name score" line per item. For
        // example, two items give "A 0.9\nB 0.1", and a null list gives an empty string.
        imageList.add(WordsResultBean(items.orEmpty().joinToString("\n") { "${it.name} ${it.score}" }))
        // contentType is passed as the position, which decides the result code that action 1 later
        // sets.
        showActionDialog(contentType)
    }
}
