// STAND-IN for the crop view of the OCR UI module (a source module, served by no registry): only
// the members the app calls. It shows the picture of setFilePath fitted into the view, and
// crop(frame) cuts out, at the picture's own resolution, the part lying under a frame given in
// view coordinates (FrameOverlayView.frameRect).
package com.baidu.ocr.ui.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var bitmap: Bitmap? = null

    fun setFilePath(path: String?) {
        bitmap = path?.let { BitmapFactory.decodeFile(it) }
        invalidate()
    }

    /** Picture to view: scaled to fit and centred. */
    private fun fit(picture: Bitmap) = Matrix().apply {
        setRectToRect(RectF(0f, 0f, picture.width.toFloat(), picture.height.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
    }

    override fun onDraw(canvas: Canvas) {
        bitmap?.let { canvas.drawBitmap(it, fit(it), null) }
    }

    fun crop(frame: Rect): Bitmap {
        val picture = bitmap!!
        val area = RectF(frame)
        Matrix().also { fit(picture).invert(it) }.mapRect(area)
        val cut = Rect().also { area.round(it) }
        if (!cut.intersect(0, 0, picture.width, picture.height)) cut.set(0, 0, picture.width, picture.height)
        return Bitmap.createBitmap(picture, cut.left, cut.top, cut.width(), cut.height())
    }
}
