/*
 * Implements ClickBinder.Callback with a callback that does nothing when invoked.
 */
package com.welbeno.camera2

import app.util.common.ClickBinder

class EmptyCallback : ClickBinder.Callback {
    override fun onCallback() {
    }
}
