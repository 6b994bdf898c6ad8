/*
 * Caches the sticker_preview ImageView of a list item so an adapter can bind preview images
 * without repeated lookups.
 */
package com.minerex.stickerapp.adapters.viewholders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.minerex.stickerapp.R

class StickerPreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val stickerPreviewView: ImageView = itemView.findViewById(R.id.sticker_preview)
}
