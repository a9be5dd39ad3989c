/*
 * Shows tag templates in a grid, picking one of fifteen layouts per row by each item's view type.
 * The init block maps type numbers 1 to 15 to layouts, and convert runs for every bound row,
 * switching on the holder's view type. Every branch sets the selection background and the title.
 * Types 1, 3, 7, 8, 13 and the fallback branch also fill a region label from the location name
 * kept in ConfigStore. Data arrives only through コゐゐゐ, which calls setList.
 */
package com.syderia.app.camera.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.common.bean.TagItemInfo
import com.yn.magnifier.leying.R
import app.utils.location.ConfigStore

/**
 * The adapter is built with no data, so the grid stays empty until コゐゐゐ supplies the items.
 */
class TagMultiAdapter(context: Context) : BaseMultiItemQuickAdapter<TagItemInfo, BaseViewHolder>(null) {

    var spanCount: Int = 3

    init {
        // These numbers are the view types that convert switches on. TagPickerDialog builds its
        // items with the same numbers 1 to 15, so each template gets its own layout.
        addItemType(1, R.layout.item_watermark_1)
        addItemType(2, R.layout.item_watermark_2)
        addItemType(3, R.layout.item_watermark_3)
        addItemType(4, R.layout.item_watermark_4)
        addItemType(5, R.layout.item_watermark_5)
        addItemType(6, R.layout.item_watermark_6)
        addItemType(7, R.layout.item_watermark_7)
        addItemType(8, R.layout.item_watermark_8)
        addItemType(9, R.layout.item_watermark_9)
        addItemType(10, R.layout.item_watermark_10)
        addItemType(11, R.layout.item_watermark_11)
        addItemType(12, R.layout.item_watermark_12)
        addItemType(13, R.layout.item_watermark_13)
        addItemType(14, R.layout.item_watermark_14)
        addItemType(15, R.layout.item_watermark_15)
        spanCount = spanCount
    }

    /** Loads the dialog's templates into the grid. */
    fun コゐゐゐ(list: MutableList<TagItemInfo>) = setList(list)

    /**
     * Runs on every bind and rebind, including after the dialog calls notifyDataSetChanged. The
     * selection and the stored location name are therefore read fresh at that moment, and a
     * changed name shows only after the next rebind.
     */
    override fun convert(holder: BaseViewHolder, item: TagItemInfo) {
        when (holder.itemViewType) {

            1 -> {
                // A resource of 0 clears the background. Because holders are recycled, the
                // unselected case must reset the view explicitly, or a reused view would keep the
                // blue highlight from an earlier selected item.
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
                // The ConfigStore value is read separately for each row that has a region label.
                val aName = ConfigStore.getStringOrNull("location_city_aoiname")
                // With aName null, null != false is true, and with "" it is true != false. Only a
                // non-empty name reaches the else branch, so both missing and empty values show
                // the fixed placeholder text.
                if (aName?.isEmpty() != false) {
                    holder?.setText(R.id.tv_item_region_name, "我在这里")
                } else {
                    holder?.setText(R.id.tv_item_region_name, aName)
                }
            }

            // This type writes only the background and the title, with no region text, as do types
            // 4 to 6, 9 to 12, 14 and 15.
            2 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
            }

            // Same binding as type 1, including the region label with its placeholder fallback.
            3 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
                val aName = ConfigStore.getStringOrNull("location_city_aoiname")
                if (aName?.isEmpty() != false) {
                    holder?.setText(R.id.tv_item_region_name, "我在这里")
                } else {
                    holder?.setText(R.id.tv_item_region_name, aName)
                }
            }

            4 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
            }

            // Title and selection background only.
            5 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
            }

            6 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
            }

            // Type 7 also writes the region label, using the same null-or-empty test as type 1.
            7 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
                val aName = ConfigStore.getStringOrNull("location_city_aoiname")
                if (aName?.isEmpty() != false) {
                    holder?.setText(R.id.tv_item_region_name, "我在这里")
                } else {
                    holder?.setText(R.id.tv_item_region_name, aName)
                }
            }

            // Type 8 matches type 7.
            8 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
                val aName = ConfigStore.getStringOrNull("location_city_aoiname")
                if (aName?.isEmpty() != false) {
                    holder?.setText(R.id.tv_item_region_name, "我在这里")
                } else {
                    holder?.setText(R.id.tv_item_region_name, aName)
                }
            }

            9 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
            }

            10 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
            }

            11 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
            }

            12 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
            }

            // Type 13 is the last listed type that writes the region label.
            13 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
                val aName = ConfigStore.getStringOrNull("location_city_aoiname")
                if (aName?.isEmpty() != false) {
                    holder?.setText(R.id.tv_item_region_name, "我在这里")
                } else {
                    holder?.setText(R.id.tv_item_region_name, aName)
                }
            }

            14 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
            }

            15 -> {
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
            }

            else -> {
                // Any view type outside 1 to 15 reaches this branch and is bound like type 1,
                // region label included.
                holder?.setBackgroundResource(R.id.ll_item_tag_bg, if (!item.select) 0 else R.drawable.tag_select_bg_blue)
                holder?.setText(R.id.tv_item_tag_name, item?.title)
                val aName = ConfigStore.getStringOrNull("location_city_aoiname")
                if (aName?.isEmpty() != false) {
                    holder?.setText(R.id.tv_item_region_name, "我在这里")
                } else {
                    holder?.setText(R.id.tv_item_region_name, aName)
                }
            }
        }
    }


}
