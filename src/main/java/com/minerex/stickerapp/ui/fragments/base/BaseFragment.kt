/*
 * Shows the sticker packs for one language, taken from the fragment arguments, in a fading
 * recycler view backed by the activity-scoped StickersViewModel. onViewCreated sets up the list,
 * then subscribes to two view-model feeds: the loading state drives the progress bar and the
 * empty-view text, and the pack data goes to the adapter and decides whether the empty view shows.
 */
package com.minerex.stickerapp.ui.fragments.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.minerex.stickerapp.R
import com.minerex.stickerapp.adapters.StickerPackListAdapter
import com.minerex.stickerapp.ui.view.BottomFadingRecyclerView
import com.minerex.stickerapp.viewmodel.StickersViewModel

@SuppressLint("SetTextI18n")
class BaseFragment : Fragment(R.layout.fragment_base) {

    private lateinit var recyclerView: BottomFadingRecyclerView
    private lateinit var stickerAdapter: StickerPackListAdapter
    private val stickersViewModel by activityViewModels<StickersViewModel>()

    /**
     * Read lazily on first use, so the arguments must already be set, and getInstance is what sets
     * them; requireArguments throws when they are absent, and "Hindi" is used when the key is
     * missing.
     */
    val language by lazy {
        requireArguments().getString("language", "Hindi")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.recyclerView)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress)
        val emptyView = view.findViewById<TextView>(R.id.emptyView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        stickerAdapter = StickerPackListAdapter()
        recyclerView.adapter = stickerAdapter
        stickersViewModel.observeLoadingState(this) {
            // Any state but LOADING hides the progress bar and shows the empty view, and
            // NETWORK_ERROR selects the no-internet message.
            progressBar.isVisible = it == StickersViewModel.LOADING
            emptyView.isVisible = it != StickersViewModel.LOADING
            emptyView.text = if (it == StickersViewModel.NETWORK_ERROR) {
                "No Internet!\n\nEnable your Internet\n& come back again.\n\n"
            } else {
                "Uhh Oh!\nNo Stickers Found"
            }
            // The "None" language replaces whichever message was picked above and shows the view
            // even while loading.
            if (language == "None") {
                emptyView.text = "More Regional Language Stickers\nwould be Coming very Soon.\n\n"
                emptyView.isVisible = true
            }
        }
        stickersViewModel.observe(this, language) {
            stickerAdapter.addStickers(requireContext(), it)
            // Uses the adapter's count after the update, not the size of the emitted list, and can
            // hide the "None" message set above once items exist.
            emptyView.isVisible = stickerAdapter.itemCount == 0
        }
    }

    companion object {

        fun getInstance(language: String): BaseFragment {
            return BaseFragment().apply {
                arguments = Bundle().apply {
                    putString("language", language)
                }
            }
        }
    }
}
