/*
 * Non-editable counterpart of the outlined field. setStrokeColor turns on a zero-offset shadow of
 * the given colour, and draw then paints five times to thicken it.
 */
package com.minerex.stickerapp.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

@Deprecated("Use OutlinedEditTextView")
class OutlinedTextView(context: Context, attributeSet: AttributeSet?) :
    AppCompatTextView(context, attributeSet) {

    private var isStrokeAvailable = false
    private val strokeWidth = 10f
    fun setStrokeColor(color: Int) {
        if (!isStrokeAvailable)
            isStrokeAvailable = true
        // Unlike the editable version, a colour equal to the text colour is applied as given.
        setShadowLayer(strokeWidth, 0f, 0f, color)
    }

    override fun draw(canvas: Canvas?) {
        if (isStrokeAvailable) {
            for (i in 0..4) {
                super.draw(canvas)
            }
        } else {
            super.draw(canvas)
        }
    }
}
