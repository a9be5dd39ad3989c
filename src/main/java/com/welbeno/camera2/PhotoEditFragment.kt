/*
 * Shows the recognized text of one page at a time from a list of word results in an editable
 * field, with paging controls when there are two or more pages. A 1-based page index selects the
 * list entry. The prev and next handlers move that index, reload the field and refresh the arrow
 * buttons, while a text watcher writes edits back into the entry for the current page. Copy and
 * share both read the field's trimmed text, and back, complete, prev and next report numeric codes
 * to the optional listener.
 */
package com.welbeno.camera2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.welbeno.camera.base.BaseFragment
import com.app.bean.WordsResultBean
import com.yn.magnifier.leying.R
import common.share.utils.ShareUtils
import common.util.tools.ToastUtil
import app.cookies.util.runIfActivity as runWhenActive
import app.cookies.util.runAfterCheck as checkPermission
import common.ext.utils.refreshView

/**
 * The list may be null. Then only back, copy, share, complete and the text watcher are wired, and
 * the paging handlers are never attached.
 */
class PhotoEditFragment(val activity: Activity, val wordsResults: List<WordsResultBean>?) : BaseFragment() {

    /**
     * The fragment reports these codes: 0 for back, 1 for complete, 3 for the previous page and 4
     * for the next page.
     */
    interface OnSelectListener {

        fun onSelect(index: Int)

    }

    /**
     * The index is 1-based, so the shown entry is wordsResults[pageIndex - 1]. With three entries,
     * page 2 shows index 1 and the counter reads "2/3".
     */
    private var pageIndex = 1

    var listener: OnSelectListener? = null

    // 2131427404: 本页面的布局
    override fun getLayoutId() = 2131427404

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 调用超类的 onCreate 方法
        super.onCreate(savedInstanceState)
        // 绑定视图
        bindViews()
    }

    @SuppressLint("SuspiciousIndentation")
    private fun bindViews() {
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackClick(it) }
        // The fragment starts on page 1, so the field is first filled with the words of the list's
        // first entry.
        wordsResults?.let {
            requireView().findViewById<EditText>(R.id.et_content).setText(it.get(pageIndex - 1).words)
            // The page selector and its counter are made visible and filled only for two or more
            // entries. With a single entry the counter keeps the text from its layout.
            if (it.size > 1) {
                requireView().findViewById<LinearLayout>(R.id.ly_selector_index).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_photo_number).text = "$pageIndex/${it.size}"
            }
            requireView().findViewById<TextView>(R.id.tv_photo_number).isSelected = false
            requireView().findViewById<TextView>(R.id.tv_check_photo).setOnClickListener { onCheckPhotoClick(it) }
            requireView().findViewById<ImageView>(R.id.iv_back_photo).setOnClickListener { onPrevClick(it) }
            requireView().findViewById<ImageView>(R.id.iv_next_photo).setOnClickListener { onNextClick(it) }
        }
        requireView().findViewById<TextView>(R.id.tv_copy).setOnClickListener { onCopyClick(it) }
        requireView().findViewById<TextView>(R.id.tv_share).setOnClickListener { onShareClick(it) }
        requireView().findViewById<LinearLayout>(R.id.ly_complte).setOnClickListener { onCompleteClick(it) }
        requireView().findViewById<EditText>(R.id.et_content).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Writes each edit, trimmed, back into the current page's entry, so switching pages
            // keeps the text. This also fires when prev or next calls setText, storing the new
            // page's trimmed text into its own entry. With a null list the edit is not stored.
            override fun afterTextChanged(editable: Editable?) {
                wordsResults?.get(pageIndex - 1)?.words = editable.toString().trim()
            }
        })
    }

    private fun onShareClick(view: View) {
        // Share and copy both send the field's text trimmed of surrounding whitespace, the same
        // form the watcher stores back into the list.
        checkPermission(activity) {
            ShareUtils.shareText(activity,
             requireView().findViewById<EditText>(R.id.et_content).text.toString().trim())
        }
    }

    private fun onCopyClick(view: View) {
        checkPermission(activity) {
            val cmb: ClipboardManager =
                    activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cmb.setPrimaryClip(ClipData.newPlainText("文字识别",
             requireView().findViewById<EditText>(R.id.et_content).text.toString().trim()))
            ToastUtil.showToast("复制成功")
        }
    }

    private fun onBackClick(view: View) {
        // Back only reports code 0 and does not dismiss anything itself.
        listener?.onSelect(0)
    }

    private fun onCompleteClick(view: View) {
        // Notifying and dismissing happen only if the runWhenActive block runs and a listener is
        // set. Without a listener the tap does nothing, and the fragment stays open.
        activity.runWhenActive {
            // 只有设置了监听时才通知并关闭
            listener?.let {
                it.onSelect(1)
                dismiss()
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * 切换图片的显示与隐藏
     */
    private fun onCheckPhotoClick(view: View) {
        // The label's selected flag holds the toggle state. Selected hides the content and shows
        // "隐藏图片", and unselected shows the content again with "校验图片".
        requireView().findViewById<TextView>(R.id.tv_check_photo).isSelected =
                !requireView().findViewById<TextView>(R.id.tv_check_photo).isSelected
        if (requireView().findViewById<TextView>(R.id.tv_check_photo).isSelected) {
            requireView().findViewById<TextView>(R.id.tv_check_photo).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(2131492903), null)
            requireView().findViewById<TextView>(R.id.tv_check_photo).text = "隐藏图片"
            requireView().findViewById<LinearLayout>(R.id.ly_content).visibility = View.GONE
            refreshView(requireView().findViewById<TextView>(R.id.tv_check_photo))

        } else {
            requireView().findViewById<TextView>(R.id.tv_check_photo).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(2131493017), null)
            requireView().findViewById<TextView>(R.id.tv_check_photo).setText("校验图片")
            requireView().findViewById<LinearLayout>(R.id.ly_content).visibility = View.VISIBLE
        }
    }

    /**
     * 下一页
     *
     * @param view
     */
    private fun onNextClick(view: View) {
        // The index must change before setText, because setText triggers the watcher, which stores
        // the loaded text under the new page. Reversed, the old page's entry would be overwritten
        // with the next page's words.
        pageIndex++
        requireView().findViewById<TextView>(R.id.tv_photo_number).text = "$pageIndex/${wordsResults!!.size}"
        requireView().findViewById<EditText>(R.id.et_content).setText(wordsResults!!.get(pageIndex - 1).words)
        updateNavigation()
        listener?.onSelect(4)
    }

    /**
     * 上一页
     *
     * @param view
     */
    private fun onPrevClick(view: View) {
        // This mirrors next. With three entries on page 2, it moves to page 1, shows "1/3", loads
        // index 0 and reports code 3.
        pageIndex--
        requireView().findViewById<TextView>(R.id.tv_photo_number).text = "$pageIndex/${wordsResults!!.size}"
        requireView().findViewById<EditText>(R.id.et_content).setText(wordsResults!!.get(pageIndex - 1).words)
        updateNavigation()
        listener?.onSelect(3)
    }

    /**
     * 更新上一页和下一页按钮的状态
     */
    private fun updateNavigation() {
        // Page 1 is tested first and disables previous, the last page disables next, and any page
        // in between enables both. Each branch sets the same two image resources, so only the
        // enabled state differs between branches.
        if (pageIndex == 1) {
            // 如果当前是第一张图片
            requireView().findViewById<ImageView>(R.id.iv_back_photo).setEnabled(false);
            requireView().findViewById<ImageView>(R.id.iv_back_photo).setImageResource(2131492880);
            requireView().findViewById<ImageView>(R.id.iv_next_photo).setEnabled(true);
            requireView().findViewById<ImageView>(R.id.iv_next_photo).setImageResource(2131492897);

        } else if (pageIndex == wordsResults!!.size) {
            // 如果当前是最后一张图片
            requireView().findViewById<ImageView>(R.id.iv_back_photo).setEnabled(true);
            requireView().findViewById<ImageView>(R.id.iv_back_photo).setImageResource(2131492880);
            requireView().findViewById<ImageView>(R.id.iv_next_photo).setEnabled(false);
            requireView().findViewById<ImageView>(R.id.iv_next_photo).setImageResource(2131492897);
        } else {
            // 如果当前在第一张和最后一张图片之间
            requireView().findViewById<ImageView>(R.id.iv_back_photo).setEnabled(true);
            requireView().findViewById<ImageView>(R.id.iv_back_photo).setImageResource(2131492880);
            requireView().findViewById<ImageView>(R.id.iv_next_photo).setEnabled(true);
            requireView().findViewById<ImageView>(R.id.iv_next_photo).setImageResource(2131492897);
        }
    }

}
