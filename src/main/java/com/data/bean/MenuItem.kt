package com.data.bean

/** One entry of the account screen's menu grid: its label and icon. */
data class MenuItem(val name: String, val img: Int)
