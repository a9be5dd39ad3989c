// STAND-IN for Anko (not served): the TextView text colour property the app sets.
package org.jetbrains.anko

import android.widget.TextView

/**
 * Reading gives currentTextColor in this stub, unlike Anko, whose getter is an error.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
