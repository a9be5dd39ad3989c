package com.scandata.bean

/** A card type offered by the scan camera in card mode (content type 1). */
class CardTypeBean(var name: String, var selected: Boolean)
