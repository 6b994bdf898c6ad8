/*
 * Checks the WhatsApp side of the app under Robolectric. The first test adds a server pack from
 * its detail screen, checks the ENABLE_STICKER_PACK request and the downloaded files, then feeds
 * WhatsApp's answer back. The second registers a local pack in StickerBook and reads the
 * provider's metadata, stickers and stickers_asset paths, including unknown packs and files. rows
 * and asset go through the app's ContentResolver, so both depend on the authority string matching
 * the provider's.
 */
package com.minerex.stickerapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.material.button.MaterialButton
import com.minerex.stickerapp.ui.activities.StickerDetailActivity
import com.minerex.stickerapp.utils.StickerBook
import com.minerex.stickerapp.wa_content_api.StickerPack
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class WhatsAppTest {
    private val authority = "content://com.minerex.stickerapp.stickercontentprovider"

    @Before
    fun setUp() {
        serverData()
        clearStickerBook()
        setOnline(true)
    }

    /**
     * Turns every row into a map of column name to string value. generateSequence stops at the
     * first null, which moveToNext returning false produces, so an empty cursor gives an empty
     * list; use closes the cursor.
     */
    private fun rows(path: String): List<Map<String, String>> =
        app.contentResolver.query(Uri.parse("$authority/$path"), null, null, null, null)!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.columnNames.associateWith { cursor.getString(cursor.getColumnIndexOrThrow(it)) } else null }.toList()
        }

    /**
     * Reads the whole asset; a file the provider can't serve surfaces as FileNotFoundException,
     * which the second test expects.
     */
    private fun asset(id: String, name: String) =
        app.contentResolver.openInputStream(Uri.parse("$authority/stickers_asset/$id/$name"))!!.use { it.readBytes() }

    @Test
    fun addingAnOnlinePackDownloadsItAsksWhatsAppAndShowsAdded() {
        installWhatsApp()
        val (_, english) = mainOnTab(3)
        waitFor { texts(english).contains("Everyday Moods") }
        val detail = Robolectric.buildActivity(StickerDetailActivity::class.java,
            Intent(app, StickerDetailActivity::class.java).putExtra("sticker_pack", "english_moods")).setup().get()
        val button = detail.findViewById<MaterialButton>(R.id.add_to_whatsapp_button)
        assertEquals("Add to WhatsApp", button.text)

        button.performClick()
        waitFor { shadowOf(detail).peekNextStartedActivityForResult() != null }
        val request = shadowOf(detail).nextStartedActivityForResult.intent
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", request.action)
        assertEquals("english_moods", request.getStringExtra("sticker_pack_id"))
        assertEquals("com.minerex.stickerapp.stickercontentprovider", request.getStringExtra("sticker_pack_authority"))
        assertEquals("Everyday Moods", request.getStringExtra("sticker_pack_name"))

        // WhatsApp reads the downloaded pack through the provider
        val folder = File(detail.filesDir, "english_moods")
        assertEquals(listOf("01.webp", "02.webp", "03.webp", "04.webp", "05.webp", "pack.properties"), folder.list()!!.sorted())
        assertEquals("Everyday Moods", rows("metadata/english_moods").single()["sticker_pack_name"])
        val stickers = rows("stickers/english_moods").map { it["sticker_file_name"]!! }
        assertEquals(5, stickers.size)
        val pack = StickerBook.getStickerPackById("english_moods")!!
        // Sticker file names are numeric ids: each one is parsed back to an id, and the provider's
        // bytes must equal the file at that sticker's Uri.
        stickers.forEach { assertArrayEquals(File(pack.getStickerById(it.toInt()).uri.path!!).readBytes(), asset("english_moods", it)) }
        assertArrayEquals(File(pack.trayImageUri.path!!).readBytes(), asset("english_moods", "trayimage"))

        // Simulates WhatsApp answering RESULT_OK with add_successful set, after which the button
        // shows Added and is disabled.
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("add_successful", true))
        assertEquals("Added", button.text)
        assertFalse(button.isEnabled)
    }

    @Test
    fun providerServesEachPacksRowsAndFilesAndRefusesUnknownOnes() {
        val dir = File(app.filesDir, "mine").apply { mkdirs() }
        // Three one-byte stickers hold 1, 2 and 3, and the tray holds 9, so each served asset can
        // be told apart by its single byte.
        val files = (1..3).map { n -> File(dir, "$n.webp").apply { writeBytes(byteArrayOf(n.toByte())) } }
        val tray = File(dir, "trayImage.png").apply { writeBytes(byteArrayOf(9)) }
        StickerBook.addStickerPackExisting(StickerPack("mine", "My Pack", "Me", Uri.fromFile(tray)).apply {
            files.forEach { addSticker(Uri.fromFile(it)) }
        })

        val all = rows("metadata")
        assertEquals(listOf("mine"), all.map { it["sticker_pack_identifier"] })
        // The icon is reported by the fixed name trayimage rather than by the tray file's name,
        // with data version 1 and not animated.
        assertEquals(mapOf("sticker_pack_name" to "My Pack", "sticker_pack_publisher" to "Me", "sticker_pack_icon" to "trayimage",
            "image_data_version" to "1", "animated_sticker_pack" to "0"), all.single().filterKeys {
            it in setOf("sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "image_data_version", "animated_sticker_pack")
        })
        // Sticker names are zero-based positions in the order added, so asset 1 below is 2.webp,
        // whose byte is 2.
        assertEquals(listOf("0", "1", "2"), rows("stickers/mine").map { it["sticker_file_name"] })
        assertArrayEquals(byteArrayOf(2), asset("mine", "1"))
        assertArrayEquals(byteArrayOf(9), asset("mine", "trayimage"))

        // An unknown pack gives empty cursors rather than null, which rows would reject with its
        // !!.
        assertEquals(emptyList<Any>(), rows("metadata/nobody"))
        assertEquals(emptyList<Any>(), rows("stickers/nobody"))
        assertThrows(FileNotFoundException::class.java) { asset("nobody", "0") }
        // Index 7 is past the three stickers, and the tray is served only as trayimage, not under
        // its file name.
        assertThrows(FileNotFoundException::class.java) { asset("mine", "7") }
        assertThrows(FileNotFoundException::class.java) { asset("mine", "trayImage.png") }
    }
}
