/*
 * Feeds a RecyclerView from one list that mixes sticker packs and loaded banner ads, so each
 * adapter position maps straight to an entry of that list. addStickers skips duplicate packs, puts
 * the new ones at the front and, unless a purchase is recorded, starts a chain of ads that insert
 * themselves one at a time as each finishes loading. Binding turns a pack into a title, a row of
 * up to four preview images and a tap that opens a detail screen. In custom mode a long press also
 * offers to delete the pack's folder and its entry, and clear resets both the list and the record
 * of ad positions.
 */
package com.minerex.stickerapp.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.minerex.stickerapp.R
import com.minerex.stickerapp.adapters.viewholders.AdsViewHolder
import com.minerex.stickerapp.adapters.viewholders.StickerPackListItemViewHolder
import com.minerex.stickerapp.ui.activities.StickerDetailActivity
import com.minerex.stickerapp.ui.activities.custom.CustomPackDetailActivity
import com.minerex.stickerapp.utils.extensions.customStickersPath
import com.minerex.stickerapp.utils.extensions.isClientOnline
import com.minerex.stickerapp.utils.purchases.InAppPurchasesHandler
import com.minerex.stickerapp.wa_content_api.StickerPack

/**
 * isCustom picks the detail screen, enables long-press deletion and lets the preview row shrink to
 * the pack's own sticker count.
 */
class StickerPackListAdapter(
    private val isCustom: Boolean = false,

    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View types returned by getItemViewType and matched again in onCreateViewHolder.
         */
        const val ITEM_AD = 0
        const val ITEM_STICKER = 1

    }

    /**
     * Toggled only by the delete flow: visible once the list is empty, gone otherwise.
     */
    private var emptyView: View? = null

    private val stickerPacks = ArrayList<Any>() // item can be sticker pack or ad
    /**
     * Positions where an ad has already been inserted. Every addStickers call restarts the chain
     * at 9, and this set keeps a later chain from adding a second ad at the same position.
     */
    private val addedAdsIndex = mutableSetOf<Int>()
    fun setEmptyView(view: View) {
        emptyView = view
    }

    private fun addSticker(stickerPack: StickerPack) {
        // Packs whose identifier is already in the list are skipped. New ones go to the front, so a
        // batch [A, B, C] ends up as C, B, A.
        if (stickerPacks.none { (it as? StickerPack)?.identifier == stickerPack.identifier }) {
            stickerPacks.add(0, stickerPack)
        }
    }

    // loads an ad for the given position and, once loaded, chains the next one 9 items further
    private fun insertAd(context: Context, index: Int = 9) {
        // The bound is checked before the request, against the count at that moment. With 20 packs
        // an ad lands at 9 (21 items), the next at 18 (22 items), and 27 ends the chain.
        if (index < itemCount) {
            val adView = AdView(context).apply {
                adUnitId = context.getString(R.string.AdmobMediumRectangleBanner)
                adSize = AdSize.MEDIUM_RECTANGLE
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        if (!addedAdsIndex.contains(index)) {
                            stickerPacks.add(index, this@apply)
                            notifyItemInserted(index)
                            insertAd(context, index + 9)
                            addedAdsIndex.add(index)

                        }
                    }
                }
            }
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    fun addStickers(context: Context, packs: List<StickerPack>) {
        val sizeBefore = itemCount
        for (stickerPack in packs) {
            addSticker(stickerPack)
        }
        // Every pack added by this call sits at the front, so the new ones occupy positions 0 up
        // to the count difference; if all were duplicates the range is zero.
        notifyItemRangeInserted(0, itemCount - sizeBefore)
        // Ads are requested only while InAppPurchasesHandler reports no purchase.
        if (!InAppPurchasesHandler.isPurchased()) insertAd(context, 9)

    }

    fun clear() {
        notifyItemRangeRemoved(0, itemCount)
        stickerPacks.clear()
        // Forgetting ad positions lets the next addStickers chain insert ads at 9, 18 and so on
        // again.
        addedAdsIndex.clear()
    }

    override fun getItemCount() = stickerPacks.size

    override fun getItemViewType(position: Int): Int {
        // Anything that isn't an AdView is bound as a sticker pack.
        return if (stickerPacks[position] !is AdView) {
            ITEM_STICKER
        } else {
            ITEM_AD
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        if (viewHolder is StickerPackListItemViewHolder) {
            val stickerPack = stickerPacks[position] as StickerPack
            viewHolder.titleView.text = stickerPack.name

            // open the pack's detail screen
            viewHolder.itemView.setOnClickListener {
                val detailsActivityClass =
                    if (isCustom) CustomPackDetailActivity::class.java else StickerDetailActivity::class.java
                // Only the online pack screen needs a connection, so custom packs still open
                // offline.
                if (context.isClientOnline || detailsActivityClass != StickerDetailActivity::class.java) {
                    val intent = Intent(context, detailsActivityClass)
                    // The detail screen receives the pack both by name and by identifier, with
                    // isNewSticker false because the pack already exists.
                    intent.putExtra("customPackName", stickerPack.name)
                    intent.putExtra("isNewSticker", false)
                    intent.putExtra("sticker_pack", stickerPack.identifier)
                    context.startActivity(intent)
                } else {
                    Toast.makeText(context, "Not Connected to Internet", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            // STICKER pack preview images
            viewHolder.imageRowView.removeAllViews()
            if (isCustom)
                viewHolder.itemView.setOnLongClickListener {
                    MaterialAlertDialogBuilder(context)

                        .setMessage("Are you sure to delete \"${stickerPack.name}\" Sticker Pack?\nPerforming this action will delete all of your (${stickerPack.count}) stickers in this pack.\n\nThis action cannot be undone!")
                        .setPositiveButton("Delete") { dialog, _ ->

                            context?.customStickersPath?.listFiles()?.find { file ->
                                file.name == stickerPack.name
                            }?.deleteRecursively()

                            // The folder under customStickersPath whose name equals the pack name
                            // is removed first, then the list entry. Looking the entry up with
                            // indexOf rather than the bound position finds where the pack sits
                            // now, after any later ad insertions or deletions.
                            val removedIndex = stickerPacks.indexOf(stickerPack)
                            if (removedIndex != -1) {
                                stickerPacks.removeAt(removedIndex)
                                notifyItemRemoved(removedIndex)
                            }

                            emptyView?.visibility =
                                if (itemCount == 0) View.VISIBLE else View.GONE
                            dialog.dismiss()
                        }.setNegativeButton("Cancel", null)
                        .create().also {
                            it.show()
                            // The dialog's buttons are read only after show(), once the dialog has
                            // built them.
                            it.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
                            it.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
                        }

                    // Returning true consumes the long press so it doesn't also count as a click.
                    true
                }

            // A new row is inflated on every bind; the removeAllViews above drops the row a
            // recycled holder still carries, so only one row shows.
            val imageRowView =
                View.inflate(context, R.layout.loader_sticker_pack_list_item_image, null)
                    .findViewById<LinearLayout>(R.id.parent)
            // maxIndex is min(size - 1, 3): 2 stickers give 1, 10 give 3, and an empty pack gives
            // -1, so the custom loop below runs no times.
            val maxIndex = if (stickerPack.stickers.size - 1 >= 3) 3 else stickerPack.stickers.size - 1
            // custom packs may hold fewer than four stickers, other packs always show four

            for (j in 0..if (isCustom) maxIndex else 3) {
                (imageRowView.getChildAt(j) as ImageView).load(stickerPack.getSticker(j).uri) {
                    crossfade(true)
                    // The placeholder shows until the image loads.
                    placeholder(R.drawable.sticker_error)
                }

            }
            viewHolder.imageRowView.addView(imageRowView)

        } else if (viewHolder is AdsViewHolder) {
            val adView = stickerPacks[viewHolder.bindingAdapterPosition] as AdView
            viewHolder.parent.removeAllViews()
            // A holder kept in the RecyclerView's cache may still hold this ad.
            (adView.parent as? ViewGroup)?.removeView(adView)
            // A view can have only one parent, and adding the ad while another holder still holds
            // it would throw.
            viewHolder.parent.addView(adView)
        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        return if (viewType == ITEM_AD) {
            // Ad holders and pack holders each get their own layout, chosen by view type.
            AdsViewHolder(layoutInflater.inflate(R.layout.item_ad, viewGroup, false))
        } else {
            StickerPackListItemViewHolder(
                layoutInflater.inflate(
                    R.layout.loader_sticker_packs_list_item,
                    viewGroup,
                    false
                )
            )
        }

    }


}
