/*
 * Drives the user-made sticker pack flows against real files in the app's customStickers folder.
 * It covers listing, creating, refusing and deleting packs on the My Stickers tab, and filling a
 * new pack through the image picker and text sticker screens. It also covers the thirty-sticker
 * cap, the prompt on back under three stickers, and the bitmap centring helper. Each test writes
 * its pack folders to disk before opening a screen, because the screens read them on start.
 * Activity results are relayed by hand with receiveResult, and waitFor idles the main looper until
 * background work has posted back.
 */
package com.minerex.stickerapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.button.MaterialButton
import com.minerex.new_stickers.activities.CreateOwnStickerActivity
import com.minerex.stickerapp.adapters.viewholders.StickerPackListItemViewHolder
import com.minerex.stickerapp.ui.activities.custom.CustomPackDetailActivity
import com.minerex.stickerapp.ui.activities.custom.TextStickerActivity
import com.minerex.stickerapp.utils.StickerBook
import com.minerex.stickerapp.utils.extensions.makeSticker
import com.minerex.stickerapp.wa_content_api.StickerPack
import kotlinx.coroutines.runBlocking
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomPackTest {
    /**
     * A getter, so each access rebuilds the path from the current test's application instead of
     * keeping the first test's filesDir.
     */
    private val packs get() = File(app.filesDir, "customStickers")

    @Before
    fun setUp() {
        serverData()
        clearStickerBook()
        setOnline(true)
        installWhatsApp()
    }

    /**
     * Writes a solid-colour PNG of the given size into the cache folder and returns the file.
     * Tests either copy it under a .webp name or hand its file Uri to the picker, so pack files
     * seeded this way hold PNG bytes.
     */
    private fun image(name: String, width: Int, height: Int, color: Int): File =
        File(app.cacheDir, name).apply {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

    /**
     * The newest dialog in this sandbox, cast to the AppCompat AlertDialog the screens build; the
     * cast throws if another kind of dialog came last.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks a dialog button, then idles the main looper once, so the click handler's posted work
     * and the dismissal have run before the next assertion.
     */
    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        waitFor { true }
    }

    @Test
    fun myStickersListsPacksCreatesANewOneRefusesATakenNameAndDeletesOnLongPress() {
        // One saved pack folder with three stickers, made before the screen opens so the list has
        // exactly one row to wait for.
        File(packs, "Cats").mkdirs()
        (1..3).forEach { image("c$it.png", 64, 64, Color.RED).copyTo(File(packs, "Cats/$it.webp")) }
        val (main, page) = mainOnTab(0)
        val list = page.findViewById<RecyclerView>(R.id.custom_packs_list)
        waitFor { list.childCount == 1 }
        assertEquals("Cats", (list.getChildViewHolder(list.getChildAt(0)) as StickerPackListItemViewHolder).titleView.text)

        // Taps the new-pack button, types the name into the dialog's packName field and confirms;
        // the caller checks what follows.
        fun create(name: String) {
            page.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.new_stickers).performClick()
            waitFor { true }
            val dialog = latestAlert()
            dialog.findViewById<EditText>(R.id.packName)!!.setText(name)
            press(dialog, DialogInterface.BUTTON_POSITIVE)
        }
        // A free name makes the folder at once and opens the detail screen for that pack, flagged
        // as a new pack.
        create("Dogs")
        assertTrue(File(packs, "Dogs").isDirectory)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(CustomPackDetailActivity::class.java.name, opened.component!!.className)
        assertEquals("Dogs", opened.getStringExtra("customPackName"))
        assertTrue(opened.getBooleanExtra("isNewSticker", false))

        // Cats already has a folder, so the same steps only toast and start no activity.
        create("Cats")
        assertEquals("A Sticker Pack already exists with that name", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main).nextStartedActivity)

        // Long-pressing the row asks for confirmation; confirming removes both the folder and the
        // row.
        list.getChildAt(0).performLongClick()
        waitFor { true }
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE)
        assertFalse(File(packs, "Cats").exists())
        assertEquals(0, list.adapter!!.itemCount)
    }

    /** Runs CreateOwnStickerActivity as CustomPackDetailActivity started it and hands its result back. */
    private fun createSticker(detail: Activity, button: Int, playUser: (Activity, Intent) -> Intent) {
        // The button starts the creator for a result, and the detail screen later gets its answer
        // matched against this same request intent.
        detail.findViewById<FloatingActionButton>(button).performClick()
        val request = shadowOf(detail).nextStartedActivityForResult
        assertEquals(CreateOwnStickerActivity::class.java.name, request.intent.component!!.className)
        val create = Robolectric.buildActivity(CreateOwnStickerActivity::class.java, request.intent).setup().get()
        val asked = shadowOf(create).nextStartedActivityForResult.intent
        shadowOf(create).receiveResult(asked, Activity.RESULT_OK, playUser(create, asked))
        // Once it has its input, the creator has already finished with RESULT_OK; its result
        // intent then goes to the detail screen under the original request.
        assertTrue(create.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(create).resultIntent)
    }

    @Test
    fun stickersFromImagesAndTextFillTheNewPackUntilItCanBeAdded() {
        // An empty pack folder opened as a new pack, which is where the create flow in the
        // previous test leads.
        File(packs, "Dogs").mkdirs()
        val detail = Robolectric.buildActivity(CustomPackDetailActivity::class.java,
            Intent(app, CustomPackDetailActivity::class.java).putExtra("customPackName", "Dogs").putExtra("isNewSticker", true)).setup().get()
        val grid = detail.findViewById<RecyclerView>(R.id.sticker_list)
        val add = detail.findViewById<MaterialButton>(R.id.add_to_whatsapp_button)
        // With fewer than three stickers the add button shows this label.
        assertEquals("Add min. 3 Stickers", add.text)

        // 300 by 150, so the checks below show that a non-square picture still becomes a 512 by
        // 512 sticker.
        val picked = image("picked.png", 300, 150, Color.BLUE)
        // Image stickers come from a GET_CONTENT request for any image type, answered with the
        // picked file's Uri.
        createSticker(detail, R.id.new_stickers) { _, asked ->
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", asked.action to asked.type)
            Intent().setData(Uri.fromFile(picked))
        }
        // Conversion finishes off the main thread, so the grid is polled until the first sticker
        // lands.
        waitFor { grid.adapter!!.itemCount == 1 }
        // The first sticker is saved as 1.webp and also produces a 96 by 96 trayImage.png. The
        // temporary pickedSticker copy in the cache is removed afterwards.
        val first = File(packs, "Dogs/1.webp")
        BitmapFactory.decodeFile(first.path).run { assertEquals(512 to 512, width to height) }
        BitmapFactory.decodeFile(File(packs, "Dogs/trayImage.png").path).run { assertEquals(96 to 96, width to height) }
        assertFalse(File(detail.cacheDir, "pickedSticker").exists())

        // The text button leads through the creator to TextStickerActivity. That activity is built
        // from the creator's request, given the word Woof and converted, and its result becomes
        // the creator's input.
        createSticker(detail, R.id.text_stickers) { _, asked ->
            val text = Robolectric.buildActivity(TextStickerActivity::class.java, asked).setup().get()
            text.findViewById<EditText>(R.id.stickerEditText).setText("Woof")
            waitFor { true }
            text.findViewById<android.view.View>(R.id.convert).performClick()
            shadowOf(text).resultIntent
        }
        waitFor { grid.adapter!!.itemCount == 2 }
        // Two stickers are still under the minimum, so the label is unchanged.
        assertEquals("Add min. 3 Stickers", add.text)

        // A third picture, 40 by 80, brings the count to three. This enables the button and
        // relabels it, and the folder then holds exactly the three numbered stickers and the tray
        // image.
        createSticker(detail, R.id.new_stickers) { _, _ -> Intent().setData(Uri.fromFile(image("p3.png", 40, 80, Color.GREEN))) }
        waitFor { grid.adapter!!.itemCount == 3 }
        assertEquals("Add to WhatsApp", add.text)
        assertTrue(add.isEnabled)
        assertEquals(listOf("1.webp", "2.webp", "3.webp", "trayImage.png"), File(packs, "Dogs").list()!!.sorted())

        // the preview: save a copy to the gallery, then delete the second sticker; the next one takes its number
        grid.getChildAt(1).performClick()
        // Save to gallery inserts exactly one MediaStore row on the primary external volume, with
        // the webp MIME type, and toasts.
        val preview = ShadowDialog.getLatestDialog()
        preview.findViewById<MaterialButton>(R.id.save_to_gallery).performClick()
        assertEquals("Sticker Saved", ShadowToast.getTextOfLatestToast())
        val saved = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), saved.uri)
        assertEquals("image/webp", saved.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // The preview is opened again to reach its delete button; removing 2.webp leaves
        // StickerBook's Dogs pack with stickers 1 and 3.
        grid.getChildAt(1).performClick()
        ShadowDialog.getLatestDialog().findViewById<MaterialButton>(R.id.delete).performClick()
        assertFalse(File(packs, "Dogs/2.webp").exists())
        assertEquals(listOf("1.webp", "3.webp"), StickerBook.getStickerPackById("Dogs")!!.stickers.map { it.uri.lastPathSegment })
        // The next sticker fills the freed number: it is written as 2.webp, and no 4.webp appears.
        createSticker(detail, R.id.new_stickers) { _, _ -> Intent().setData(Uri.fromFile(image("p4.png", 40, 40, Color.BLACK))) }
        waitFor { File(packs, "Dogs/2.webp").exists() }
        assertFalse(File(packs, "Dogs/4.webp").exists())

        // With three stickers the button starts, for a result, an ENABLE_STICKER_PACK request
        // carrying the pack name as sticker_pack_id.
        add.performClick()
        val ask = shadowOf(detail).nextStartedActivityForResult.intent
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", ask.action)
        assertEquals("Dogs", ask.getStringExtra("sticker_pack_id"))
    }

    @Test
    fun thePackTakesNoImageStickerPastThirty() {
        // 29 stickers on disk, with the pack registered in StickerBook and opened as an existing
        // pack rather than a new one.
        File(packs, "Big").mkdirs()
        val one = image("b.png", 8, 8, Color.RED)
        (1..29).forEach { one.copyTo(File(packs, "Big/$it.webp")) }
        StickerBook.addStickerPackExisting(StickerPack("Big", "Big", "MineRex", null))
        val detail = Robolectric.buildActivity(CustomPackDetailActivity::class.java,
            Intent(app, CustomPackDetailActivity::class.java).putExtra("customPackName", "Big").putExtra("isNewSticker", false)).setup().get()
        val grid = detail.findViewById<RecyclerView>(R.id.sticker_list)
        val fab = detail.findViewById<FloatingActionButton>(R.id.new_stickers)
        assertEquals(29, grid.adapter!!.itemCount)
        // One more sticker makes 30. The menu is then opened without animation so the image
        // button's visibility can be read, and it stays GONE at the cap.
        createSticker(detail, R.id.new_stickers) { _, _ -> Intent().setData(Uri.fromFile(image("b30.png", 8, 8, Color.GREEN))) }
        waitFor { grid.adapter!!.itemCount == 30 }
        detail.findViewById<FloatingActionMenu>(R.id.menuFab).open(false)
        assertEquals(View.GONE, fab.visibility)
    }

    @Test
    fun backUnderThreeStickersAsksToAddOrDeleteAndTheMenuDeletesAFullPack() {
        // A new pack with a single sticker. Back asks for more stickers; its positive button keeps
        // the screen open, and its negative button closes it and deletes the folder.
        File(packs, "Few").mkdirs()
        image("f.png", 8, 8, Color.RED).copyTo(File(packs, "Few/1.webp"))
        val few = Robolectric.buildActivity(CustomPackDetailActivity::class.java,
            Intent(app, CustomPackDetailActivity::class.java).putExtra("customPackName", "Few").putExtra("isNewSticker", true)).setup().get()
        few.onBackPressed()
        val ask = latestAlert()
        assertEquals("Add a minimum of 3 Stickers to Save this Pack", ask.findViewById<TextView>(android.R.id.message)!!.text)
        press(ask, DialogInterface.BUTTON_POSITIVE)
        assertFalse(few.isFinishing)
        few.onBackPressed()
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(few.isFinishing)
        assertFalse(File(packs, "Few").exists())

        // A three-sticker pack, so it has reached the minimum; it is deleted through the toolbar's
        // delete action instead.
        File(packs, "Full").mkdirs()
        (1..3).forEach { image("g$it.png", 8, 8, Color.RED).copyTo(File(packs, "Full/$it.webp")) }
        mainOnTab(0) // My Stickers registers the saved packs
        val full = Robolectric.buildActivity(CustomPackDetailActivity::class.java,
            Intent(app, CustomPackDetailActivity::class.java).putExtra("customPackName", "Full").putExtra("isNewSticker", false)).setup().get()
        // Runs pending main-looper work before the toolbar menu is used.
        waitFor { true }
        // performIdentifierAction returns true when the menu handled the item. In the dialog it
        // raises, the negative button is the one that closes the screen and removes the folder.
        assertTrue(full.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_delete_sticker, 0))
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(full.isFinishing)
        assertFalse(File(packs, "Full").exists())
    }

    @Test
    fun makeStickerCentresTheImageIn512Square() = runBlocking {
        // Worked case: 1024 by 512 shrinks to 512 by 256 and is centred, leaving (512 − 256) / 2 =
        // 128 transparent rows above and below. So rows 128 to 383 are red, and rows 127 and 384
        // are transparent.
        val wide = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val sticker = wide.makeSticker()
        assertEquals(512 to 512, sticker.width to sticker.height)
        assertEquals(Color.TRANSPARENT, sticker.getPixel(256, 127))
        assertEquals(Color.RED, sticker.getPixel(256, 128))
        assertEquals(Color.RED, sticker.getPixel(256, 383))
        assertEquals(Color.TRANSPARENT, sticker.getPixel(256, 384))
        // makeSticker recycles the source bitmap it was given, so a caller cannot draw from it
        // afterwards.
        assertTrue(wide.isRecycled)
    }
}
