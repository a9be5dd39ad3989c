package common.ext.utils

import android.view.View

/** Lays the view out and draws it again (after its drawables or text changed). */
fun refreshView(view: View) {
    // requestLayout alone may not redraw a view whose size is unchanged, so invalidate forces the
    // redraw.
    view.requestLayout()
    view.invalidate()
}
