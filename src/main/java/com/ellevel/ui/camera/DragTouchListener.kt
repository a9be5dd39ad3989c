/*
 * Moves a view by finger drag, clamps its left and top margins so it stays within maxX by maxY,
 * and copies the result into the activity's markMode. The bounds are IntRef holders read on every
 * move, so whoever owns them can change them after the listener is attached.
 */
package com.ellevel.ui.camera

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.jvm.internal.Ref

/**
 * 拖动视图，位置限制在 maxX/maxY 范围内，并同步到当前模式。
 */
class DragTouchListener(
        private val maxX: Ref.IntRef,
        private val maxY: Ref.IntRef,
        private val activity: CameraActivity
) : View.OnTouchListener {
    /**
     * Last raw screen position seen; raw coordinates keep each delta independent of the view's own
     * movement, and both are reset on DOWN so a new drag starts from zero.
     */
    private var lastTouchX = 0
    private var lastTouchY = 0

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.rawX.toInt()
                lastTouchY = event.rawY.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.rawX.toInt() - lastTouchX
                val deltaY = event.rawY.toInt() - lastTouchY
                lastTouchX = event.rawX.toInt()
                lastTouchY = event.rawY.toInt()
                val layoutParams = v.layoutParams
                if (layoutParams is ViewGroup.MarginLayoutParams) {
                    val marginLayoutParams = layoutParams
                    val originalTop = marginLayoutParams.topMargin
                    val newLeft = marginLayoutParams.leftMargin + deltaX
                    if (newLeft < 0) {
                        marginLayoutParams.leftMargin = 0
                    } else if (newLeft > maxX.element - v.measuredWidth) {
                        marginLayoutParams.leftMargin = maxX.element - v.measuredWidth
                    } else {
                        marginLayoutParams.leftMargin = newLeft
                    }
                    val newTop = originalTop + deltaY
                    if (newTop < 0) {
                        marginLayoutParams.topMargin = 0
                    } else if (newTop > maxY.element - v.measuredHeight) {
                        marginLayoutParams.topMargin = maxY.element - v.measuredHeight
                    } else {
                        marginLayoutParams.topMargin = newTop
                    }
                    // markMode must be non-null while dragging, or this line throws.
                    activity.markMode!!.left = marginLayoutParams.leftMargin
                    activity.markMode!!.top = marginLayoutParams.topMargin
                    // Reassigning layoutParams makes the view lay itself out again with the new
                    // margins; only changing fields on the same object would not.
                    v.layoutParams = layoutParams
                }
            }
            else -> Unit
        }
        // Returning true consumes every event, including DOWN, so the view keeps receiving the
        // MOVE events of the gesture.
        return true
    }
}
