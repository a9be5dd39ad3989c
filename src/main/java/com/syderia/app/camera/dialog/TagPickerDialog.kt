/*
 * Shows a bottom sheet that can't be cancelled, with a three-column grid of fifteen preset tag
 * templates, and reports the user's pick. The init block builds the items; onCreate wires the
 * buttons and hands the list to TagMultiAdapter. Tapping a row leaves it as the only selected item
 * and calls the SelectListener, and the reset button clears every selection. If no listener is
 * set, both callbacks are skipped.
 */
package com.syderia.app.camera.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.syderia.app.camera.adapter.TagMultiAdapter
import com.common.bean.TagItemInfo
import com.yn.magnifier.leying.R

class TagPickerDialog(context: Context) : BottomSheetDialog(context, R.style.DialogTheme) {

    private var selectListener: SelectListener? = null
    /**
     * Each item's first argument is the view type TagMultiAdapter maps to a layout, and every item
     * starts unselected.
     */
    private var items: MutableList<TagItemInfo> = mutableListOf()
    var adapter: TagMultiAdapter? = null

    init {
        items.add(TagItemInfo(1, false, "考勤打卡"))
        items.add(TagItemInfo(2, false, "甜心小兔熊"))
        items.add(TagItemInfo(3, false, "新年好柿"))
        items.add(TagItemInfo(4, false, "五彩小花"))
        items.add(TagItemInfo(5, false, "蓝色剪贴板"))
        items.add(TagItemInfo(6, false, "春日踏青"))
        items.add(TagItemInfo(7, false, "恭喜发财"))
        items.add(TagItemInfo(8, false, "粉色气泡框"))
        items.add(TagItemInfo(9, false, "蛇年发财"))
        items.add(TagItemInfo(10, false, "好物安利"))
        items.add(TagItemInfo(11, false, "鸭鸭打气"))
        items.add(TagItemInfo(12, false, "线条小狗"))
        items.add(TagItemInfo(13, false, "橙色贴板"))
        items.add(TagItemInfo(14, false, "生日快乐"))
        items.add(TagItemInfo(15, false, "财神送福"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.dialog_tag_picker)
        super.onCreate(savedInstanceState)
        // Back presses and outside taps can't close the sheet, so iv_off_down is the only way to
        // dismiss it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        findViewById<ImageView>(R.id.iv_off)!!.setOnClickListener(::onResetClick)
        findViewById<ImageView>(R.id.iv_off_down)!!.setOnClickListener(::dismissOnClick)

        findViewById<RecyclerView>(R.id.recycler_view)!!.layoutManager = GridLayoutManager(context, 3)
        adapter = TagMultiAdapter(context)
        findViewById<RecyclerView>(R.id.recycler_view)!!.adapter = adapter
        adapter?.setOnItemClickListener(::onItemClick)
        adapter?.コゐゐゐ(items)

    }

    /**
     * A rebind makes convert re-read the stored location name, so call this after that name
     * changes.
     */
    fun refresh() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Every item is cleared before the tapped one is set, so at most one item is selected. The
     * listener hears of the pick before the grid redraws.
     */
    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        adapter?.data?.forEach {
            (it as TagItemInfo).select = false
        }
        val tagItemInfo = adapter?.data!![position] as TagItemInfo
        tagItemInfo.select = true

        selectListener?.onItemSelected(tagItemInfo)
        adapter.notifyDataSetChanged()

    }

    private fun dismissOnClick(view: View) {
        dismiss()
    }

    /**
     * The listener is told before the selections are cleared and the grid redraws.
     */
    private fun onResetClick(view: View?) {
        selectListener?.onReset()
        adapter?.data?.forEach {
            it.select = false
        }
        adapter?.notifyDataSetChanged()
    }

    fun setSelectListener(listener: SelectListener) {
        selectListener = listener
    }

    /**
     * onItemSelected receives the selected item itself, whose select flag is already true.
     */
    interface SelectListener {
        fun onItemSelected(item: TagItemInfo)

        fun onReset()
    }

}
