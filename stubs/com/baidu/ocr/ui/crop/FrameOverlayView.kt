// STAND-IN for the crop frame of the OCR UI module (a source module, served by no registry): only
// the members the app calls. A frame drawn over the picture, first inset by a tenth on each side;
// dragging moves the corner nearest the finger. frameRect gives it in view coordinates.
package com.baidu.ocr.ui.crop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class FrameOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val frame = RectF()
    private val paint = Paint().apply { style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 4f }
    private var dragLeft = true
    private var dragTop = true

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        frame.set(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f)
    }

    val frameRect: Rect
        get() = Rect().also { frame.round(it) }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(frame, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            dragLeft = event.x < frame.centerX()
            dragTop = event.y < frame.centerY()
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val x = event.x.coerceIn(0f, width.toFloat())
            val y = event.y.coerceIn(0f, height.toFloat())
            if (dragLeft) frame.left = x else frame.right = x
            if (dragTop) frame.top = y else frame.bottom = y
            frame.sort()
            invalidate()
        }
        return true
    }
}
