package com.common.model

/** The watermark mode the camera applies is the picker's template. */
typealias MarkMode = com.common.bean.TagItemInfo
