/*
 * Checks the pack detail screen reached from the list on tab 1. It covers the title, author and
 * add label, the tray image fetched from the server, the three-column sticker grid and the large
 * preview of a tapped sticker. A second test turns the connection off after the list has loaded.
 * There a tapped row only toasts, while a detail screen opened directly toasts and then closes
 * after a delay. Each test first starts the server, clears StickerBook and goes online.
 */
package com.minerex.stickerapp

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.minerex.stickerapp.ui.activities.StickerDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailTest {
    @Before
    fun setUp() {
        serverData()
        clearStickerBook()
        setOnline(true)
    }

    /**
     * Opens MainActivity on tab 1 and waits until its list shows the two packs from the server
     * data, returning the activity so started intents can be read from it.
     */
    private fun hindiPacks(): Pair<android.app.Activity, RecyclerView> {
        val (main, hindi) = mainOnTab(1)
        val list = hindi.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == 2 }
        return main to list
    }

    @Test
    fun tappingAPackOpensItsDetailAndATappedStickerShowsLarge() {
        val (main, list) = hindiPacks()
        // The second row is the Namaste Greetings pack; its tap starts StickerDetailActivity,
        // which is then built from that same intent.
        list.getChildAt(1).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(StickerDetailActivity::class.java.name, intent.component!!.className)

        val detail = Robolectric.buildActivity(StickerDetailActivity::class.java, intent).setup().get()
        assertEquals("Namaste Greetings", detail.supportActionBar!!.title)
        assertEquals("Sticker by: MineRex", detail.findViewById<TextView>(R.id.author).text)
        assertEquals("Added", detail.findViewById<TextView>(R.id.add_to_whatsapp_button).text) // no WhatsApp here
        val tray = detail.findViewById<ImageView>(R.id.tray_image)
        // the server's 01.webp has a white centre; the placeholder is grey
        waitFor { (tray.drawable as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) } == Color.WHITE }
        val grid = detail.findViewById<RecyclerView>(R.id.sticker_list)
        // Four stickers laid out in three columns.
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(4, grid.adapter!!.itemCount)

        val sticker = grid.getChildAt(2)
        // Stickers load in the background, so the click waits for a drawable; the preview dialog
        // then shows that very drawable object.
        waitFor { (sticker as ImageView).drawable != null }
        sticker.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(sticker.let { (it as ImageView).drawable }, dialog.findViewById<ImageView>(R.id.preview).drawable)
    }

    @Test
    fun offlineTheListToastsAndTheDetailToastsAndCloses() {
        val (main, list) = hindiPacks()
        // The list has already loaded, so only the tap's own connection check sees the offline
        // state.
        setOnline(false)
        list.getChildAt(0).performClick()
        assertEquals("Not Connected to Internet", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main).nextStartedActivity)

        // Opened directly while offline, the detail screen toasts at once but finishes only later,
        // within the 800 ms the looper is then run for.
        val pack = detailIntent("hindi_festivals")
        val detail = Robolectric.buildActivity(StickerDetailActivity::class.java, pack).setup().get()
        assertEquals("Not Connected to Internet", ShadowToast.getTextOfLatestToast())
        assertFalse(detail.isFinishing)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTrue(detail.isFinishing)
    }

    /**
     * Builds the detail intent from a pack identifier alone.
     */
    private fun detailIntent(id: String) =
        android.content.Intent(app, StickerDetailActivity::class.java).putExtra(StickerDetailActivity.EXTRA_STICKER_PACK_DATA, id)
}
