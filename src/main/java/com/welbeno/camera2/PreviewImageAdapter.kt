/*
 * Shows each string item, a path or address that Glide loads, as an image in an item_preview_image
 * row.
 */
package com.welbeno.camera2

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.yn.magnifier.leying.R

class PreviewImageAdapter(private val mcontext: Context) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_preview_image) {
    override fun convert(holder: BaseViewHolder, item: String) {
        val imageView = holder.getView<ImageView>(R.id.iv_item)
        // Glide is tied to the adapter's context rather than to the row's view.
        Glide.with(mcontext)
            .load(item)
            .into(imageView)
    }

    /** Shows the given list itself, so changes made to it show after a notify. */
    fun setData(list: MutableList<String>?) = setNewInstance(list)

    /**
     * Behaves like setData, handing the list straight to setNewInstance.
     */
    fun コゐゐゐ(list: MutableList<String>?) = setNewInstance(list)
}
