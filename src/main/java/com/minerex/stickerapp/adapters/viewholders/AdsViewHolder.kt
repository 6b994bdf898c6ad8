/*
 * Keeps the ad_holder LinearLayout of an ad row so an adapter can put ad views into it.
 */
package com.minerex.stickerapp.adapters.viewholders

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.minerex.stickerapp.R

class AdsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val parent: LinearLayout = view.findViewById(R.id.ad_holder)
}
