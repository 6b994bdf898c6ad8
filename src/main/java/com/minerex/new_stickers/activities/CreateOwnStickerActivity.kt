/*
 * Registers two launchers as fields and starts one of them on first creation. It then finishes
 * with whatever result that launch reports back.
 */
package com.minerex.new_stickers.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.minerex.stickerapp.ui.activities.custom.TextStickerActivity
import com.minerex.stickerapp.utils.extensions.startForResultContract
import java.io.File

/**
 * Gets one sticker image for the caller: with "isOnlyText" from TextStickerActivity, otherwise an
 * image the user picks, copied into the cache. RESULT_OK carries its absolute path as "file_uri".
 */
class CreateOwnStickerActivity : AppCompatActivity() {

    private val textSticker = registerForActivityResult(startForResultContract) { result ->
        setResult(result.resultCode, result.data)
        finish()
    }

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val input = uri?.let { contentResolver.openInputStream(it) }
        // A null uri means nothing was picked. A stream that cannot be opened is treated the same
        // way, as a cancel.
        if (input == null) {
            setResult(RESULT_CANCELED)
        } else {
            // The name is fixed, so each pick truncates and replaces the previous copy.
            val file = File(cacheDir, "pickedSticker")
            input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
            setResult(RESULT_OK, Intent().putExtra("file_uri", file.absolutePath))
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation, the launch already under way still reports to the re-registered
        // callback, so launching again would stack a second screen.
        if (savedInstanceState != null) return
        if (intent.getBooleanExtra("isOnlyText", false)) {
            textSticker.launch(Intent(this, TextStickerActivity::class.java))
        } else {
            pickImage.launch("image/*")
        }
    }
}
