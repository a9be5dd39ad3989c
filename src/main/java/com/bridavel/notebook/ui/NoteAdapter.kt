package com.bridavel.notebook.ui

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.yn.magnifier.leying.R
import common.data.core.notebook.NotebookBean

/** The notebook list: title and content of each note, and its selector while the list is edited. */
class NoteAdapter : BaseQuickAdapter<NotebookBean, BaseViewHolder>(R.layout.item_notebook) {

    override fun convert(holder: BaseViewHolder, item: NotebookBean) {
        holder.setText(R.id.tv_note_title, item.title)
            .setText(R.id.tv_note_content, item.content)
            .setGone(R.id.iv_selector, !item.isEditable())
            .setImageResource(
                R.id.iv_selector,
                if (item.isChecked()) R.mipmap.ic_notebook_selected else R.mipmap.ic_notebook_unselected
            )
    }

    @JvmName("getNoteData")
    fun getData(): List<NotebookBean> = data

    /** Shows these notes in place of the current ones. */
    fun コわコゐゐコ(notes: List<NotebookBean>) = setList(notes)
}
