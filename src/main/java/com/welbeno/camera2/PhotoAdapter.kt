package com.welbeno.camera2

import android.content.Context
import android.widget.ImageView
import com.app.bean.PhotoBean
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.yn.magnifier.leying.R

// 2131427431: 图片列表项布局
class PhotoAdapter(mcontext: Context) : BaseQuickAdapter<PhotoBean, BaseViewHolder>(2131427431) {

    /**
     * Registers the select icon so taps on it reach the adapter's child-click listener rather than
     * only the row's item click.
     */
    init {
        addChildClickViewIds(R.id.iv_select)
    }

    /**
     * Clears every item first, this one too, so only the tapped item is chosen afterwards; tapping
     * the already chosen item keeps it chosen.
     */
    fun selectItem(position: Int) {
        data.forEachIndexed { index, phUi ->
            phUi.isChoose = false
        }
        data[position].isChoose = !data[position].isChoose
        notifyDataSetChanged()
    }

    /**
     * Flips only this item, so several can be chosen at once; only its row is redrawn.
     */
    fun toggleItem(position: Int) {
        data.get(position).isChoose = !data.get(position).isChoose
       notifyItemChanged(position)
    }

    override fun convert(holder: BaseViewHolder, item: PhotoBean) {
        val ivImg = holder.getView<ImageView>(R.id.iv_img)
        Glide.with(context).load(item.path).into(ivImg)
        if (item.isChoose) {
            // 选中图标
            holder.setImageResource(R.id.iv_select, 2131492870);
        }else{
            // 未选中图标
            holder.setImageResource(R.id.iv_select, 2131492867);
        }
    }

}
