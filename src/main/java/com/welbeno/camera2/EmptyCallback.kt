package com.welbeno.camera2

import app.util.common.ClickBinder as Callbacks

/**
 * A no-op callback for callers that need one but have nothing to do.
 */
class EmptyCallback : Callbacks.Callback {
    override fun onCallback() {
    }
}
