/*
 * Robolectric tests of browsing packs: the tab labels, each language's list from the data
 * directory, the offline message and recovery, and the error state. Connectivity changes are
 * driven by calling the ConnectivityManager shadow's registered network callbacks by hand. setUp
 * gives every test the data directory, an emptied StickerBook and an online device. The
 * StickersViewModel test checks which packs a second load delivers and what StickerBook keeps
 * afterwards.
 */
package com.minerex.stickerapp

import android.net.ConnectivityManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.minerex.stickerapp.adapters.viewholders.StickerPackListItemViewHolder
import com.minerex.stickerapp.utils.StickerBook
import com.minerex.stickerapp.viewmodel.StickersViewModel
import com.minerex.stickerapp.wa_content_api.StickerPack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private lateinit var data: File

    @Before
    fun setUp() {
        data = serverData()
        clearStickerBook()
        setOnline(true)
    }

    /**
     * Pairs each visible row's title with the child count of the first view in its image row. That
     * count is the number of previews, so "Tyohar Wishes" to 4 means four previews.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount)
        .map { list.getChildViewHolder(list.getChildAt(it)) as StickerPackListItemViewHolder }
        .map { it.titleView.text.toString() to (it.imageRowView.getChildAt(0) as LinearLayout).childCount }

    @Test
    fun eachLanguageTabListsItsPacksFromTheServerWithFourPreviews() {
        // Index 1 is the Hindi tab, since index 0 is "My Stickers" in the label list below.
        val (main, hindi) = mainOnTab(1)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("My Stickers", "हिंदी", "मराठी", "English", "اردو", "ગુજરાતી", "More"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val list = hindi.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows arrive asynchronously, so the test waits for both before reading them.
        waitFor { list.childCount == 2 }
        assertEquals(listOf("Tyohar Wishes" to 4, "Namaste Greetings" to 4), titles(list))

        // The last tab, "More", has no list, only a message.
        val (_, more) = mainOnTab(6)
        waitFor { texts(more).isNotEmpty() }
        assertEquals(listOf("More Regional Language Stickers\nwould be Coming very Soon.\n\n"), texts(more))
    }

    @Test
    fun offlineShowsNoInternetAndLoadsOnceTheConnectionComesBack() {
        setOnline(false)
        val (_, marathi) = mainOnTab(2)
        waitFor { texts(marathi).isNotEmpty() }
        assertEquals(listOf("No Internet!\n\nEnable your Internet\n& come back again.\n\n"), texts(marathi))

        setOnline(true)
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Connectivity is not reported on its own here, so each registered callback is told a
        // network is available.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        val list = marathi.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == 1 }
        assertEquals(listOf("Mitra Mandal" to 4), titles(list))
        // The pack title is the only text left, so the "No Internet" message is gone.
        assertTrue(texts(marathi) == listOf("Mitra Mandal"))

        // a later start shows the packs held from this one, and lists them once when the connection returns
        setOnline(false)
        // StickerBook is not cleared between these two starts, so the Marathi pack from the first
        // load is already held.
        val (_, page) = mainOnTab(2)
        val again = page.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { again.childCount == 1 }
        setOnline(true)
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        // After the message disappears, the list must still have one row, not the pack listed
        // twice.
        waitFor { texts(page).none { it.startsWith("No Internet") } }
        assertEquals(listOf("Mitra Mandal" to 4), titles(again))
    }

    private fun englishTabShowsError() {
        val (_, english) = mainOnTab(3)
        waitFor { texts(english).isNotEmpty() }
        assertEquals(listOf("Uhh Oh!\nNo Stickers Found"), texts(english))
    }

    @Test
    fun anErrorPageOrAPackLackingAFieldGivesTheErrorState() {
        // The data directory is moved aside for the first check, and the finally block puts it
        // back so the rest of the test sees it.
        val hidden = File(data.parentFile, data.name + "-hidden")
        data.renameTo(hidden)
        try {
            englishTabShowsError()
        } finally {
            hidden.renameTo(data)
        }

        File(data, "english_moods").copyRecursively(File(data, "no_language"))
        // This copy of english_moods has a properties file without a language entry.
        File(data, "no_language/pack.properties").writeText("name=No Language\npublisher=MineRex\ntray_image_file=01.webp\n")
        try {
            englishTabShowsError()
            // The whole response is rejected: StickerBook holds no pack at all, not even the valid
            // ones.
            assertEquals(0, StickerBook.getAllStickerPacks().size)
        } finally {
            File(data, "no_language").deleteRecursively()
        }
    }

    /**
     * Observes one language's packs and the loading state, starts a load and waits for LOADED. It
     * returns the identifiers from the last list the observer got.
     */
    private fun load(model: StickersViewModel, language: String): List<String> {
        var delivered = emptyList<String>()
        model.observe(ResumedOwner(), language) { packs -> delivered = packs.map { it.identifier } }
        var state = -2
        model.observeLoadingState(ResumedOwner()) { state = it }
        model.loadStickers()
        waitFor { state == StickersViewModel.LOADED }
        return delivered
    }

    @Test
    fun viewModelDeliversOnlyNewPacksOfTheLanguageNewestFirstAndDropsDeletedOnes() {
        // Newest first: english_moods comes before english_animals.
        assertEquals(listOf("english_moods", "english_animals"), load(StickersViewModel(app as android.app.Application), "English"))

        File(data, "english_moods").copyRecursively(File(data, "english_new"))
        // These two local packs are not in the data, so the load must drop them.
        StickerBook.addStickerPackExisting(StickerPack("gone", "Gone", "MineRex", null))
        StickerBook.addStickerPackExisting(StickerPack("also_gone", "Also Gone", "MineRex", null))
        try {
            assertEquals(listOf("english_new"), load(StickersViewModel(app as android.app.Application), "English"))
            // Packs already held keep their places, the new pack is appended at the end, and
            // neither local-only pack remains.
            assertEquals(listOf("english_animals", "english_moods", "hindi_festivals", "hindi_greetings", "marathi_friends", "english_new"),
                StickerBook.getAllStickerPacks().map { it.identifier })
        } finally {
            // Removes the added pack so the data directory is as it was for other tests.
            File(data, "english_new").deleteRecursively()
        }
    }
}
