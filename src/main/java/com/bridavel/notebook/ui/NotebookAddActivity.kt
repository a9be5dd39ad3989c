/*
 * Lets the user create or edit one notebook entry, made of a title, a content text and a single
 * picture, then save it or delete it through NotebookRepository. A caller opens the screen with
 * launcher.start, which leaves the bean and an optional ResultCallback in static fields. initView
 * wires the buttons and text watchers, and initData uses the bean's id to choose between a new and
 * an existing entry and fills the screen. The picked picture lives only in imageUri until save,
 * and updatePictureViews keeps the preview, add and remove views in step with it. Views are looked
 * up through findViewAs, which caches them by id.
 */
package com.bridavel.notebook.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.app.ui.base.BaseActivity2
import com.yn.magnifier.leying.R

import common.data.core.notebook.DeleteDialog
import common.data.core.notebook.NotebookBean
import common.data.core.notebook.NotebookRepository
import common.data.core.notebook.ResultCallback
import app.cookies.util.bindHeader
import app.cookies.util.runIfActivity as checkPermission
import app.cookies.util.runIfAlive as ensurePermission
import app.cookies.util.getStoragePermissions
import app.cookies.util.checkPermission as requestPermissions
import app.util.common.ClickBinder
import app.utils.location.ConfigStore
import common.util.tools.ToastUtil as ToastUtils
import core.common.util.StatusBarHelper

class NotebookAddActivity : BaseActivity2() {

    /**
     * Id written into the bean on save: the bean's own id when editing, or an id derived in
     * initData in add mode.
     */
    private var noteId: Int = 0
    /**
     * Taken from the bean in both modes and written back unchanged; this screen never edits it.
     */
    private var pictureIds: IntArray? = null
    /**
     * Filled only in edit mode, to seed the title field; saving reads the field, not this value.
     */
    private var title: String? = ""
    private var content: String? = ""
    /**
     * Chosen picture; the empty string means no picture and drives both updatePictureViews and the
     * picture check on save.
     */
    private var imageUri: String = ""
    /**
     * Built on the first delete tap and reused after that.
     */
    private var deleteDialog: DeleteDialog? = null
    /**
     * Cache for findViewAs, keyed by resource id; it lives as long as this activity instance.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    companion object launcher {
        private var currentNotebook: NotebookBean? = null
        private var resultCallback: ResultCallback? = null

        fun start(activity: Activity, notebookBean: NotebookBean, callback: ResultCallback?) {
            // The bean and callback travel through static fields, so they hold only the most
            // recent call; a second start() overwrites what an open instance still reads. The
            // Intent carries the bean too, for a screen restored after the process was killed.
            currentNotebook = notebookBean
            resultCallback = callback
            val intent = Intent(activity, NotebookAddActivity::class.java)
                .putExtra("notebook", Gson().toJson(notebookBean))
            activity.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = 2131427357

    override fun initView(savedInstanceState: Bundle?) {
        // The bean is rebuilt from the JSON extra only when the static is empty. That copy is a
        // new object, unlike the reference that start() stored.
        if (currentNotebook == null) currentNotebook = Gson().fromJson(intent.getStringExtra("notebook"), NotebookBean::class.java)
        ConfigStore.put("is_note_na", true)

        val rootLayout = findViewAs<FrameLayout>(R.id.fy_notebook_detail)
        bindHeader(rootLayout)

        val parentLayout = findViewAs<RelativeLayout>(R.id.rl_add_notebook_top)
        StatusBarHelper.setup(this, parentLayout)
        StatusBarHelper.applyStatusBar(this, false)

        // 返回按钮
        val backBtn = findViewAs<ImageView>(R.id.iv_add_notebook_back)
        ClickBinder.bind(backBtn, object : ClickBinder.Callback {
            override fun onClick() {
                finish()
            }
        })

        // 删除按钮
        val deleteBtn = findViewAs<ImageView>(R.id.iv_add_notebook_delete)
        ClickBinder.bind(deleteBtn, object : ClickBinder.Callback {
            override fun onClick() {
                // The delete flow runs inside the block given to the function imported as
                // checkPermission, so the dialog appears only if that function runs the block.
                this@NotebookAddActivity.checkPermission {
                    if (deleteDialog == null) {
                        deleteDialog = DeleteDialog(this@NotebookAddActivity, "是否删除照相")
                    }
                    // The callback is set again on every tap, so it always refers to this activity
                    // instance.
                    deleteDialog!!.setCallback(object : DeleteDialog.Callback {
                        // Runs only when the user confirms in the dialog; currentNotebook comes
                        // from start() or, after a restore, from the Intent.
                        override fun delete() {
                            NotebookRepository.deleteNotebook(currentNotebook!!)
                            // Delete reports the same "add" string to the caller as save does.
                            resultCallback?.onResult("add")
                            this@NotebookAddActivity.finish()
                        }
                    })
                    deleteDialog!!.show()
                }
            }
        })

        // 添加图片按钮
        val addPictureBtn = findViewAs<ImageView>(R.id.iv_notebook_picture_add)
        ClickBinder.bind(addPictureBtn, object : ClickBinder.Callback {
            override fun onClick() {
                this@NotebookAddActivity.checkPermission {
                    // There are two nested gates: the checkPermission wrapper, then
                    // requestPermissions with the storage permission set. The picker opens only
                    // when both run their blocks.
                    this@NotebookAddActivity.requestPermissions(getStoragePermissions(), 5, "isAblumImag") {
                        // 打开图片选择
                        val activity = this@NotebookAddActivity
                        val intent = Intent(activity, PictureSelectActivity::class.java)
                        // This request code must match the one checked in onActivityResult, or the
                        // chosen picture is ignored.
                        activity.startActivityForResult(intent, 9000)
                    }
                }
            }
        })

        // 输入框
        val titleEdit = findViewAs<NotebookEditText>(R.id.et_add_notebook_title)
        // Each change re-evaluates both fields, so the save button is enabled only while the title
        // and the content are both non-empty.
        titleEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val saveBtn = findViewAs<TextView>(R.id.tv_add_notebook_save)
                saveBtn.isEnabled = checkInputValid()
            }
        })
        val contentEdit = findViewAs<NotebookEditText>(R.id.et_add_notebook_content)
        contentEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val saveBtn = findViewAs<TextView>(R.id.tv_add_notebook_save)
                saveBtn.isEnabled = checkInputValid()
            }
        })

        // 保存按钮
        val saveBtn = findViewAs<TextView>(R.id.tv_add_notebook_save)
        // The checks run in the order title, content, picture, and the first missing one shows its
        // toast and stops. For example, an empty title with no picture reports only the title.
        ClickBinder.bind(saveBtn, object : ClickBinder.Callback {
            override fun onClick() {
                val titleText = findViewAs<NotebookEditText>(R.id.et_add_notebook_title).text.toString()
                if (TextUtils.isEmpty(titleText)) {
                    ToastUtils.showToast("请编辑照相标题")
                    return
                }
                val contentText = findViewAs<NotebookEditText>(R.id.et_add_notebook_content).text.toString()
                if (TextUtils.isEmpty(contentText)) {
                    ToastUtils.showToast("请编辑照相内容")
                    return
                }
                val pictureUri = imageUri
                if (pictureUri.isEmpty()) {
                    ToastUtils.showToast("请选择图片")
                    return
                }
                // saveNotebook is reached only through the block given to the ensurePermission
                // wrapper.
                this@NotebookAddActivity.ensurePermission { saveNotebook() }
            }
        })

        // 删除图片按钮
        val deletePicBtn = findViewAs<ImageView>(R.id.iv_notebook_picture_delete)
        ClickBinder.bind(deletePicBtn, object : ClickBinder.Callback {
            override fun onClick() {
                // Clearing the uri hides the preview and brings back the add button. A save then
                // stops at the picture check until a new picture is picked.
                imageUri = ""
                updatePictureViews()
            }
        })
    }

    override fun initData() {
        // id 为 0 表示新建
        val addMode = currentNotebook?.id == 0
        if (addMode) {
            val imgDelete = findViewAs<ImageView>(R.id.iv_add_notebook_delete)
            imgDelete.visibility = View.GONE
            val pictures = NotebookRepository.getNotes()
            // A new id is 1 when the repository holds no notes; otherwise it is the stored counter
            // plus one, so a counter of 4 gives 5.
            if (pictures.size == 0) {
                noteId = 1
            } else {
                noteId = ConfigStore.getInt("photo_studio_id") + 1
            }
            pictureIds = currentNotebook?.pictureIds
        } else {
            noteId = currentNotebook?.id ?: 0
            pictureIds = currentNotebook?.pictureIds
            title = currentNotebook?.title
            content = currentNotebook?.content
            val imgDelete = findViewAs<ImageView>(R.id.iv_add_notebook_delete)
            imgDelete.visibility = View.VISIBLE
            // A note without a picture gives an empty uri, so the add button shows.
            imageUri = currentNotebook?.imageUri ?: ""
            val titleEdit = findViewAs<NotebookEditText>(R.id.et_add_notebook_title)
            // setText fires any watchers already attached to these fields, so the save button
            // follows the loaded text.
            titleEdit.setText(title)
            val contentEdit = findViewAs<NotebookEditText>(R.id.et_add_notebook_content)
            contentEdit.setText(content)
            val titleEditFocus = findViewAs<NotebookEditText>(R.id.et_add_notebook_title)
            // Focus is cleared on both fields, so neither one is focused after the entry loads.
            titleEditFocus.clearFocus()
            val contentEditFocus = findViewAs<NotebookEditText>(R.id.et_add_notebook_content)
            contentEditFocus.clearFocus()
        }
        // This runs in both modes so the picture views match imageUri, which stays empty for a new
        // note.
        updatePictureViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request and result code pair, with data present, replaces the picture; any
        // other result keeps the current one.
        if (requestCode == 9000 && resultCode == 9001) {
            if (data != null) {
                imageUri = data.getStringExtra("imageUri").toString()
                updatePictureViews()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The flag is written on every pause, which includes opening the picture picker over this
        // screen.
        ConfigStore.put("isFirst", true)
    }

    /**
     * This is the same rule the watchers apply to the save button. The content field is read only
     * when the title is non-empty.
     */
    private fun checkInputValid(): Boolean {
        val editText = findViewAs<NotebookEditText>(R.id.et_add_notebook_title)
        val titleText = editText.text
        if (titleText.length > 0) {
            val editText1 = findViewAs<NotebookEditText>(R.id.et_add_notebook_content)
            return editText1.text.length > 0
        }
        return false
    }

    private fun updatePictureViews() {
        // With an empty uri, the drawable is also dropped, so no earlier picture stays in the
        // hidden preview.
        if (imageUri.isEmpty()) {
            val imgShow = findViewAs<ImageView>(R.id.iv_notebook_picture_show)
            imgShow.visibility = View.GONE
            val imgDelete = findViewAs<ImageView>(R.id.iv_notebook_picture_delete)
            imgDelete.visibility = View.GONE
            val imgAdd = findViewAs<ImageView>(R.id.iv_notebook_picture_add)
            imgAdd.visibility = View.VISIBLE
            val imgShow2 = findViewAs<ImageView>(R.id.iv_notebook_picture_show)
            imgShow2.setImageDrawable(null)
        } else {
            val imgShow = findViewAs<ImageView>(R.id.iv_notebook_picture_show)
            imgShow.visibility = View.VISIBLE
            val imgDelete = findViewAs<ImageView>(R.id.iv_notebook_picture_delete)
            imgDelete.visibility = View.VISIBLE
            val imgAdd = findViewAs<ImageView>(R.id.iv_notebook_picture_add)
            imgAdd.visibility = View.GONE
            val imageView = findViewAs<ImageView>(R.id.iv_notebook_picture_show)
            // Glide loads the uri asynchronously into the preview that was just made visible.
            Glide.with(this).load(imageUri).into(imageView)
        }
    }

    private fun saveNotebook() {
        // The counter keeps the highest id given so far, so a new note never takes an edited
        // note's successor that is already stored.
        ConfigStore.put("photo_studio_id", maxOf(noteId, ConfigStore.getInt("photo_studio_id")))
        // The bean is changed in place. When it came from start(), it is the caller's own object,
        // so the caller holds the new values before the callback runs.
        currentNotebook?.let {
            it.id = noteId
            it.pictureIds = pictureIds
            it.title = findViewAs<NotebookEditText>(R.id.et_add_notebook_title).text.toString()
            it.content = findViewAs<NotebookEditText>(R.id.et_add_notebook_content).text.toString()
            it.imageUri = imageUri
        }
        // If currentNotebook is null, nothing is saved, yet the callback and finish still run.
        currentNotebook?.let { NotebookRepository.saveNote(it) }
        resultCallback?.onResult("add")
        finish()
    }

    // 按 id 缓存查找到的视图
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewAs(id: Int): T {
        val map = viewCache
        var view: View? = map[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                map[id] = view
            }
        }
        return view as T
    }

}
