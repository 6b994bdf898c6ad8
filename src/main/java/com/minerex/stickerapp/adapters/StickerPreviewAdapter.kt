/*
 * Shows every sticker of one pack as a grid of images, preferring the full-size file over its
 * thumbnail. Tapping a cell opens a full-screen dark dialog with that image. The item count comes
 * from the pack's count, and each cell fetches its sticker through getSticker using the holder's
 * current position.
 */
package com.minerex.stickerapp.adapters

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.minerex.stickerapp.R
import com.minerex.stickerapp.adapters.viewholders.StickerPreviewViewHolder
import com.minerex.stickerapp.wa_content_api.StickerPack

class StickerPreviewAdapter(
    private val stickerPack: StickerPack
) : RecyclerView.Adapter<StickerPreviewViewHolder>() {
    override fun getItemCount() = stickerPack.count

    override fun onBindViewHolder(stickerPreviewViewHolder: StickerPreviewViewHolder, position: Int) {


        val sticker = stickerPack.getSticker(stickerPreviewViewHolder.bindingAdapterPosition)
        val context = stickerPreviewViewHolder.stickerPreviewView.context
        // use the full-size image instead of the small thumbnail when available
        val imgUri = sticker.uri.let { uri ->
            if (sticker.uri.toString().contains("_small/")) {
                // For example a URI containing "pack_small/3.webp" becomes "pack/3.webp"; every
                // occurrence of "_small/" is replaced, not only the last one.
                Uri.parse(sticker.uri.toString().replace("_small/", "/"))
            } else {
                uri
            }
        }
        stickerPreviewViewHolder.stickerPreviewView.load(imgUri)

        // show detailed view sticker
        stickerPreviewViewHolder.itemView.setOnClickListener {
            val dialogView = View.inflate(context, R.layout.dialog_sticker_preview, null)
            dialogView.apply {
                // The dialog reuses the drawable already shown in the grid cell rather than
                // loading the image again.
                findViewById<ImageView>(R.id.preview)
                    .setImageDrawable(stickerPreviewViewHolder.stickerPreviewView.drawable)
                val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(this)
                dialog.setCancelable(true)

                // Tapping anywhere on the preview dismisses it, in addition to the back-press
                // cancel enabled above.
                setOnClickListener { dialog.dismiss() }

                // Alpha 225 of 255 makes the dark gray backdrop almost opaque.
                dialog.window?.setBackgroundDrawable(
                    ColorDrawable(
                        ColorUtils.setAlphaComponent(
                            Color.DKGRAY, 225
                        )
                    )
                )
                dialog.show()

            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): StickerPreviewViewHolder {

        // With a null parent the layout root's XML width and height are not kept, so RecyclerView
        // supplies its default layout params.
        return StickerPreviewViewHolder(View.inflate(viewGroup.context, R.layout.loader_sticker_image, null))

    }
}
