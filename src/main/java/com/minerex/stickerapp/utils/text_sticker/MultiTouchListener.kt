/*
 * Tracks the dragging finger in screen coordinates. While a second finger is down, it scales the
 * view by how far the two fingers have spread since that finger touched.
 */
package com.minerex.stickerapp.utils.text_sticker

import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * Moves the touched view with one finger and scales it with two.
 */
class MultiTouchListener : View.OnTouchListener {
    /**
     * These are raw screen positions, because view-local positions shift as the view itself is
     * translated.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var startSpan = 0f
    private var startScale = 1f

    /**
     * Distance between pointers 0 and 1. For example, fingers at (0,0) and (30,40) give 50.
     */
    private fun span(event: MotionEvent) = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.rawX
                lastY = event.rawY
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                startSpan = span(event)
                startScale = view.scaleX
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount > 1) {
                // A span of zero means the two fingers landed on one point; dividing by it is
                // skipped.
                if (startSpan > 0f) {
                    // Example: startScale 1 with the span growing from 100 to 150 gives 1.5 on
                    // both axes.
                    val scale = startScale * span(event) / startSpan
                    view.scaleX = scale
                    view.scaleY = scale
                }
            } else {
                view.translationX += event.rawX - lastX
                view.translationY += event.rawY - lastY
                lastX = event.rawX
                lastY = event.rawY
            }
            // The finger left on the screen carries on the drag from where it is.
            MotionEvent.ACTION_POINTER_UP -> {
                // If pointer 0 lifts, index 1 becomes the dragging finger; otherwise index 0 does.
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getRawX(remaining)
                lastY = event.getRawY(remaining)
            }
        }
        // Returning true claims the gesture, so the later moves and pointer events keep arriving.
        return true
    }
}
