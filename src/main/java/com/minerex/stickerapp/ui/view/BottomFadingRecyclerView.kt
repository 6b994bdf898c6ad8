/*
 * Vertical list view that turns off its top fading edge by reporting zero strength there, so only
 * the bottom edge can fade.
 */
package com.minerex.stickerapp.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView that has only bottom fading edge.
 * */
class BottomFadingRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyle: Int = 0) :
    RecyclerView(context, attrs, defStyle) {
    override fun getTopFadingEdgeStrength(): Float {
        return 0f
    }
}
