/*
 * Turns an sp size into pixels using the app context's display metrics, so the result follows the
 * user's font scale.
 */
package app.Checks.util

import android.util.TypedValue
import com.ekldld.ckdkks.AppContext

object DimenUtil {
    fun sp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, AppContext.context.resources.displayMetrics)
}
