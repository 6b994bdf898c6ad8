/*
 * Lets the user compose a text sticker on screen and hands it back to the caller as a PNG file.
 * onCreate binds the views and copies the EditText's text into the OutlinedTextView on every
 * change. It also wires buttons that change the font, bold or italic style, text color, background
 * color and outline color. The text view can be moved by touch through MultiTouchListener. The
 * convert button draws the parent layout to a bitmap, writes it to the cache directory and
 * finishes with RESULT_OK, passing the file's absolute path under "file_uri".
 */
package com.minerex.stickerapp.ui.activities.custom

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.drawToBitmap
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brarelix.acv.AdContainerView
import com.minerex.stickerapp.R
import com.minerex.stickerapp.ui.view.FontsBottomSheet
import com.minerex.stickerapp.ui.view.OutlinedTextView
import com.minerex.stickerapp.utils.purchases.InAppPurchasesHandler
import com.minerex.stickerapp.utils.text_sticker.MultiTouchListener
import java.io.File
import java.io.FileOutputStream

class TextStickerActivity : AppCompatActivity(R.layout.activity_text_sticker)  {
    /**
     * Built lazily, so the sheet is only created on the first font-button press, when the activity
     * is already usable as its context.
     */
    private val fontsBottomSheet: FontsBottomSheet by lazy { FontsBottomSheet(this) }

    private lateinit var relativeLayout: RelativeLayout
    private lateinit var textSticker: OutlinedTextView
    private lateinit var editTextSticker: EditText

    private lateinit var colorPickerText: FloatingActionButton
    private lateinit var fontChange: FloatingActionButton
    private lateinit var fontBold: FloatingActionButton
    private lateinit var fontItalic: FloatingActionButton
    private lateinit var paintBackground: FloatingActionButton
    private lateinit var fontOutline: FloatingActionButton
    private lateinit var createSticker: FloatingActionButton

    /**
     * Captures the whole stickerTextParent layout, including any chosen background color and the
     * text view's dragged position, not just the text itself.
     */
    private fun executeSticker() {
        val bitmap = relativeLayout.drawToBitmap()
        val pathToFile = File(cacheDir, "textSticker/")
        if (!pathToFile.exists())
            pathToFile.mkdirs()
        // The name is fixed, so each export overwrites the previous one and the caller must use
        // the file before the next export.
        val finalFile = File(pathToFile, "temporaryTextSticker.png")
        // An existing file is replaced by a new empty file before the bitmap is written into it.
        if (finalFile.exists()) {
            finalFile.delete()
            finalFile.createNewFile()
        }
        val fileOutputStream = FileOutputStream(finalFile)
        // PNG is lossless and keeps transparency, so the quality value of 100 has no effect on the
        // output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
        fileOutputStream.close()
        val data = Intent()
        // The extra is a plain absolute path string, not a content Uri.
        data.putExtra("file_uri", finalFile.absolutePath)
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * The touch listener set on the text view handles raw touches without a performClick call, and
     * this annotation silences the lint warning about that.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pans the window so the focused EditText stays visible above the keyboard without
        // resizing the sticker layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        val topNavigationBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(topNavigationBar)
        supportActionBar?.title = "Create Text Sticker"

        val adContainerView = findViewById<AdContainerView>(R.id.adContainerView)
        // The banner ad is only inserted when no purchase is recorded.
        if (!InAppPurchasesHandler.isPurchased()) {
            adContainerView.insertAdView(getString(R.string.AdmobBanner))
        }

        relativeLayout = findViewById(R.id.stickerTextParent)
        textSticker = findViewById(R.id.stickerTextView)
        editTextSticker = findViewById(R.id.stickerEditText)

        colorPickerText = findViewById(R.id.changeColor)
        fontChange = findViewById(R.id.changeFont)
        fontBold = findViewById(R.id.fontBold)
        fontItalic = findViewById(R.id.fontItalic)
        paintBackground = findViewById(R.id.paintBg)
        fontOutline = findViewById(R.id.fontOutline)
        createSticker = findViewById(R.id.convert)

        createSticker.setOnClickListener { executeSticker() }
        textSticker.setOnTouchListener(MultiTouchListener())

        editTextSticker.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            // Replaces the sticker's whole text on every edit, so clearing the field leaves an
            // empty sticker.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                textSticker.text = text
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        fontChange.setOnClickListener {
            // The picked Typeface replaces the current one, and the sheet is closed after each
            // pick.
            fontsBottomSheet.show { selectedFont ->
                textSticker.typeface = selectedFont
                fontsBottomSheet.dismiss()
            }
        }

        // Each color dialog starts at green whatever the current color is. Only the "ok" button
        // applies the choice.
        colorPickerText.setOnClickListener {
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .initialColor(Color.GREEN)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(
                    "ok"
                ) { _, selectedColor, _ ->
                    textSticker.setTextColor(selectedColor)
                }
                .build()
                .show()

        }

        fontBold.setOnClickListener {
            // This is a toggle. If the current typeface equals its bold variant, it is reset to
            // NORMAL; otherwise BOLD is applied. Either branch sets a single style, so toggling
            // here drops any italic.
            if (textSticker.typeface == Typeface.create(textSticker.typeface, Typeface.BOLD)) {
                textSticker.typeface = Typeface.create(textSticker.typeface, Typeface.NORMAL)
            }
            else {
                textSticker.typeface = Typeface.create(textSticker.typeface, Typeface.BOLD)
            }
        }

        fontItalic.setOnClickListener {
            // Same toggle for ITALIC. Setting ITALIC or NORMAL replaces any bold applied earlier.
            if (textSticker.typeface == Typeface.create(textSticker.typeface, Typeface.ITALIC)) {
                textSticker.typeface = Typeface.create(textSticker.typeface, Typeface.NORMAL)
            }
            else {
                textSticker.typeface = Typeface.create(textSticker.typeface, Typeface.ITALIC)
            }
        }

        // Colors the parent layout, which becomes the sticker's background in the exported PNG.
        paintBackground.setOnClickListener {
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .initialColor(Color.GREEN)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(
                    "ok"
                ) { _, selectedColor, _ ->
                    relativeLayout.setBackgroundColor(selectedColor)
                }
                .build()
                .show()
        }

        // Sets the outline color drawn by OutlinedTextView around the glyphs.
        fontOutline.setOnClickListener {
            ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .initialColor(Color.GREEN)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(
                    "ok"
                ) { _, selectedColor, _ ->
                    textSticker.setStrokeColor(selectedColor)
                }
                .build()
                .show()
        }
    }
}
