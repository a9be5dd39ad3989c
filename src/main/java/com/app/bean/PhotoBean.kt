package com.app.bean

/** One device image in the album grid (PhotoAlbumActivity names it PhotoItem). */
class PhotoBean {
    var path: String? = null
    /**
     * Selection state in the grid; false until the item is chosen.
     */
    var isChoose: Boolean = false
}
