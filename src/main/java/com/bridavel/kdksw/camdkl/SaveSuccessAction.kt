/*
 * Calls toggleCamera, shows a saved-to-album toast, then calls refreshDisplay 500 ms later.
 */
package com.bridavel.kdksw.camdkl

import kotlinx.coroutines.delay
import common.util.tools.ToastUtil as ToastUtils

suspend fun LSOJDSTA.saveSuccessAction(){
    toggleCamera()
    ToastUtils.show("已保存到相册")
    delay(500)
    refreshDisplay()
}
