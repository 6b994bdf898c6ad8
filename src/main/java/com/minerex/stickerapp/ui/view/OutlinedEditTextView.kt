/*
 * Editable text field that can draw a coloured outline around its glyphs by using a zero-offset
 * text shadow. It redraws itself several times to thicken that outline.
 */
package com.minerex.stickerapp.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

class OutlinedEditTextView(context: Context, attributeSet: AttributeSet?) :
    AppCompatEditText(context, attributeSet) {

    private var isStrokeAvailable = false
    private val strokeWidth = 10f
    /**
     * Once this is called, outlining stays on for the life of the view.
     */
    fun setStrokeColor(color: Int) {
        if (!isStrokeAvailable)
            isStrokeAvailable = true
        // When the outline matches the text color, a transparent shadow is used, so none shows.
        setShadowLayer(strokeWidth, 0f, 0f, if (color == currentTextColor) Color.TRANSPARENT else color)
    }

    override fun draw(canvas: Canvas?) {
        if (isStrokeAvailable) {
            // The range 0..4 is inclusive, so the view paints five times, stacking the blurred
            // shadow into a denser outline.
            for (i in 0..4) {
                super.draw(canvas)
            }
        } else {
            super.draw(canvas)
        }
    }
}
