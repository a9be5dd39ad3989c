/*
 * ConfirmDialog cancel listener that performs no action when the dialog is cancelled.
 */
package com.welbeno.camera2.capture

import app.ui.dialog.ConfirmDialog

/**
 * 空回调
 */
class EmptyCallback(private val mode: Int) : ConfirmDialog.CancelListener {
    override fun onCancel() {
    }
}
