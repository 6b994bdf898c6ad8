/*
 * Shows a bottom-sheet dialog listing bundled font resources, with each row previewed in its own
 * typeface, and passes the chosen Typeface to a callback. show stores the callback, builds a fresh
 * adapter around it and opens the dialog. The dialog and its layout are created only once, on
 * first access. Tapping a row calls the callback but does not close the sheet, so the caller must
 * call dismiss itself.
 */
package com.minerex.stickerapp.ui.view

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.minerex.stickerapp.R

class FontsBottomSheet(context: Context) {

    /**
     * Lazy, so the dialog and its content view are created the first time show or dismiss touches
     * them. The findViewById call below depends on the content view already being set here.
     */
    private val bottomSheet by lazy {
        BottomSheetDialog(context).apply {
            setContentView(R.layout.fontsheet_recycylerview)
        }
    }

    private var listener: ((Typeface) -> Unit)? = null

    private lateinit var recyclerView: RecyclerView

    private fun initialiseViews() {
        // Throws if the inflated layout has no view with this id.
        recyclerView = bottomSheet.findViewById(R.id.fontRecyclerView)!!
        recyclerView.adapter = FontsAdapter(listener)
    }

    fun dismiss() {
        bottomSheet.dismiss()
    }


    fun show(listener: (Typeface) -> Unit) {
        // This must run before initialiseViews. The adapter copies the callback when it is
        // constructed, so a new listener only takes effect through the new adapter built there.
        this.listener = listener
        initialiseViews()
        bottomSheet.show()
    }

    private inner class FontsAdapter(private val listener: ((Typeface) -> Unit)?) :
        RecyclerView.Adapter<FontsAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return fontArray.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.setUpFont()
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(View.inflate(parent.context, R.layout.item_font, null))
        }

        private val fontArray = arrayOf(
            R.font.summer,
            R.font.orange,
            R.font.painter,
            R.font.mandala,
            R.font.newfont,
            R.font.cute,
            R.font.angel,
            R.font.font1,
            R.font.font2,
            R.font.font3,
            R.font.font4,
            R.font.font5,
            R.font.font6,
            R.font.font7,
            R.font.font8,
            R.font.font9,
            R.font.font10,
            R.font.font11,
            R.font.font12,
            R.font.font13,
            R.font.font14,
            R.font.font15,
            R.font.font16,
            R.font.font17,
            R.font.font18,
            R.font.font19,
            R.font.font20,
            R.font.font21,
            R.font.font22,
            R.font.font23,
            R.font.font24,
            R.font.font25,
            R.font.font26,
        )

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val textView = itemView.findViewById<TextView>(R.id.fontTextView)
            private val cardView = itemView.findViewById<CardView>(R.id.fontCardView)

            private val context
                get() = itemView.context

            // bindingAdapterPosition indexes fontArray. It is read only during binding, where
            // setUpFont calls this.
            private fun getFont() = fontArray[bindingAdapterPosition]

            fun setUpFont() {
                val font =
                    ResourcesCompat.getFont(context, getFont())
                textView.typeface = font
                cardView.setOnClickListener {
                    font?.let { typeface -> listener?.invoke(typeface) }
                }
            }


        }

    }
}
