package com.common.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * One watermark template of the picker: its view type (1 to 15), selection and title. left/top
 * keep where its mark was dragged on the camera preview.
 */
class TagItemInfo(override val itemType: Int, var select: Boolean, var title: String) : MultiItemEntity {
    var left = 0
    var top = 0
}
