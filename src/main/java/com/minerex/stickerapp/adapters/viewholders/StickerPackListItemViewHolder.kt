package com.minerex.stickerapp.adapters.viewholders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.minerex.stickerapp.R

class StickerPackListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(R.id.sticker_pack_title)

    /**
     * The adapter empties this row and adds a freshly inflated row of previews on every bind.
     */
    val imageRowView: LinearLayout = itemView.findViewById(R.id.sticker_packs_list_item_image_list)
}
