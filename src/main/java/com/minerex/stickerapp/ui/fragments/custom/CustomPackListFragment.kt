/*
 * Lists user-made sticker packs stored as folders under customStickersPath and lets the user start
 * a new one. Each time the fragment reaches RESUMED, reloadOnResume rescans the folders in a
 * coroutine, builds a StickerPack for each non-empty folder from its webp files, passes it to
 * StickerBook and replaces the adapter contents. The floating button opens a dialog that creates
 * the folder and opens CustomPackDetailActivity with that name, so a pack added there appears on
 * the next resume.
 */
package com.minerex.stickerapp.ui.fragments.custom

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.minerex.stickerapp.R
import com.minerex.stickerapp.adapters.StickerPackListAdapter
import com.minerex.stickerapp.ui.activities.custom.CustomPackDetailActivity
import com.minerex.stickerapp.utils.StickerBook
import com.minerex.stickerapp.utils.extensions.customStickersPath
import com.minerex.stickerapp.utils.extensions.launch
import com.minerex.stickerapp.utils.extensions.repeatOnState
import com.minerex.stickerapp.wa_content_api.StickerPack
import java.io.File

class CustomPackListFragment : Fragment(R.layout.fragment_custom_packs_list) {

    private lateinit var emptyView: TextView
    private lateinit var stickerAdapter: StickerPackListAdapter
    private lateinit var floatingActionButton: FloatingActionButton

    /**
     * When the activity or the path is null, or the path lists nothing, the list stays empty, so
     * the adapter is cleared and the empty view shows.
     */
    private fun reloadOnResume() {
        launch {
            val list = ArrayList<StickerPack>()
            activity?.let {
                it.customStickersPath?.let { path ->
                    path.listFiles()?.filter { it.isDirectory }?.forEach { file ->
                        file.listFiles().also { array ->
                            if (array.isNullOrEmpty()) {
                                // Pack folders without any files are removed
                                file.deleteRecursively()
                            } else {
                                // The folder name serves as both of the first two arguments, and
                                // the tray image URI points at trayImage.png inside the folder
                                // without checking that the file exists.
                                StickerPack(
                                    file.name,
                                    file.name,
                                    "MineRex",
                                    Uri.fromFile(File(file, "trayImage.png"))
                                ).also { pack ->
                                    file.listFiles()?.filter {
                                        // Any extension containing "webp" passes, and sorting by
                                        // name is plain string order, so files 1.webp, 2.webp and
                                        // 10.webp are added as 1, 10, 2.
                                        it.extension.contains("webp")
                                    }?.sortedBy {
                                        it.name
                                    }?.forEach {
                                        pack.addSticker(Uri.fromFile(it))
                                    }
                                    // Runs on every rescan, so the same folder's pack is handed to
                                    // StickerBook again on each resume.
                                    StickerBook.addStickerPackExisting(pack)
                                    list.add(pack)
                                }
                            }
                        }
                    }
                }
            }
            // Clearing first keeps repeated resumes from listing a pack twice.
            stickerAdapter.apply {
                clear()
                addStickers(requireContext(), list)
                emptyView.isVisible = list.isEmpty()
            }
        }
    }

    private fun showNewStickerDialog() {
        // Inflated without a parent because the dialog takes the view through setView.
        val view = View.inflate(requireContext(), R.layout.dialog_custom_sticker_info, null)
        val packName = view.findViewById<EditText>(R.id.packName)
        MaterialAlertDialogBuilder(requireActivity()).setTitle("Custom Sticker")
            .setView(view)
            .setPositiveButton("Create") { _, _ ->
                val file = File(requireContext().customStickersPath, packName.text.toString())
                // An existing folder blocks creation. The toast shows when the folder's name
                // matches the entered text, ignoring case.
                if (file.exists() && file.isDirectory) {
                    // File keeps only the last path segment as its name, so entering "Pets/Cats"
                    // gives the name "Cats". That matches the text only when it contains no
                    // separator, so an existing nested folder gives no toast, and the tap does
                    // nothing.
                    if (file.name.equals(packName.text.toString(), true)) {
                        Toast.makeText(
                            requireContext(),
                            "A Sticker Pack already exists with that name", Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // mkdirs also creates any missing parent folders, so a name containing
                    // separators produces nested folders.
                    file.mkdirs()
                    startActivity(
                        Intent(
                            requireContext(),
                            CustomPackDetailActivity::class.java
                        )
                            .putExtra(
                                "customPackName",
                                packName.text.toString()
                            )
                            .putExtra("isNewSticker", true)
                    )
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        emptyView = view.findViewById(R.id.emptyView)
        floatingActionButton = view.findViewById(R.id.new_stickers)
        val customPackList = view.findViewById<RecyclerView>(R.id.custom_packs_list)
        customPackList.layoutManager = LinearLayoutManager(requireContext())
        stickerAdapter = StickerPackListAdapter(true).also {
            it.setEmptyView(emptyView)
        }
        // With no item animator, the clear-and-refill in reloadOnResume redraws the rows without
        // animation.
        customPackList.itemAnimator = null
        customPackList.adapter = stickerAdapter
        floatingActionButton.setOnClickListener {
            showNewStickerDialog()
        }
        // Reloading on every resume picks up packs created or changed in CustomPackDetailActivity
        // once the user returns.
        repeatOnState(Lifecycle.State.RESUMED) {
            reloadOnResume()
        }
    }
}
