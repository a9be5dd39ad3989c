package com.welbeno.camera2

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scandata.bean.CardTypeBean
import com.yn.magnifier.leying.R

/** The card types of the scan camera's card mode; tapping one selects it and hands on its name. */
class CardTypeAdapter(types: List<CardTypeBean>, private val onPick: (String) -> Unit) :
    BaseQuickAdapter<CardTypeBean, BaseViewHolder>(R.layout.item_card_type, types.toMutableList()) {

    init {
        setOnItemClickListener { _, _, position ->
            data.forEachIndexed { i, type -> type.selected = i == position }
            notifyDataSetChanged()
            onPick(data[position].name)
        }
    }

    override fun convert(holder: BaseViewHolder, item: CardTypeBean) {
        holder.setText(R.id.tv_card_type, item.name)
        holder.setTextColor(R.id.tv_card_type, if (item.selected) Color.rgb(255, 210, 0) else Color.WHITE)
    }
}
