/*
 * Drives the text-sticker editor end to end under Robolectric: it types text, picks a font,
 * toggles bold and italic, picks text, background and outline colours, drags and pinch-scales the
 * text with synthetic touches, then converts it to a PNG result. Every helper acts on the one
 * activity built when the class is instantiated, and JUnit creates a new instance for each test
 * method, so each test starts from a freshly set-up activity.
 */
package com.minerex.stickerapp

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.minerex.stickerapp.ui.activities.custom.TextStickerActivity
import com.minerex.stickerapp.ui.view.OutlinedTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextStickerTest {
    private val activity = Robolectric.buildActivity(TextStickerActivity::class.java).setup().get()
    private val text = activity.findViewById<OutlinedTextView>(R.id.stickerTextView)

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        waitFor { true }
    }

    /** Opens a colour picker, taps its swatch at index and confirms; returns that swatch's colour. */
    private fun pick(button: Int, index: Int): Int {
        click(button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Walks from the dialog's custom frame through two first children to the row of swatches.
        // With ColorPickerDialogBuilder's layout, those children are the scroll view and then its
        // LinearLayout, where index 0 is the initial colour and later indexes are hues.
        val swatch = ((dialog.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(index)
        swatch.performClick()
        // The swatch is tapped first because the positive button hands over whichever colour was
        // tapped last.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        // Reads the colour back from the swatch instead of computing it; at density 8, index 3 is
        // hue 360 * (3 - 1) / 8 = 90 degrees.
        return (swatch.background as ColorDrawable).color
    }

    private fun touch(action: Int, vararg points: Pair<Float, Float>) {
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        val event = MotionEvent.obtain(0, 0, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        text.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun textIsMirroredStyledColouredMovedAndReturnedAsAPng() {
        activity.findViewById<EditText>(R.id.stickerEditText).setText("Hello")
        assertEquals("Hello", text.text.toString())

        click(R.id.changeFont)
        val fonts = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.fontRecyclerView)
        assertEquals(33, fonts.adapter!!.itemCount)
        fonts.getChildAt(1).performClick()
        assertEquals(ResourcesCompat.getFont(activity, R.font.orange), text.typeface)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        click(R.id.fontBold)
        assertTrue(text.typeface.isBold)
        click(R.id.fontBold)
        assertFalse(text.typeface.isBold)
        click(R.id.fontItalic)
        assertTrue(text.typeface.isItalic)
        click(R.id.fontItalic)
        assertFalse(text.typeface.isItalic)

        val textColor = pick(R.id.changeColor, 3)
        assertEquals(textColor, text.currentTextColor)
        val background = pick(R.id.paintBg, 5)
        assertEquals(background, (activity.findViewById<RelativeLayout>(R.id.stickerTextParent).background as ColorDrawable).color)
        assertEquals(pick(R.id.fontOutline, 0), text.shadowColor)

        touch(MotionEvent.ACTION_DOWN, 10f to 10f)
        touch(MotionEvent.ACTION_MOVE, 60f to 40f)
        // The drag moves the touch from (10, 10) to (60, 40), so the text is translated by the
        // difference, 50 and 30.
        assertEquals(50f to 30f, text.translationX to text.translationY)
        // A second pointer goes down at index 1, which is encoded in the action bits above
        // ACTION_POINTER_INDEX_SHIFT; the two fingers start 100 px apart.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f to 0f, 100f to 0f)
        touch(MotionEvent.ACTION_MOVE, 0f to 0f, 200f to 0f)
        // Spreading the fingers from 100 px to 200 px apart doubles the scale: 200 / 100 = 2.
        assertEquals(2f, text.scaleX)
        touch(MotionEvent.ACTION_UP, 0f to 0f)

        click(R.id.convert)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val png = BitmapFactory.decodeFile(shadowOf(activity).resultIntent.getStringExtra("file_uri"))
        // Pixel (1, 1) must carry the picked background colour, so the background is drawn into
        // the PNG.
        assertEquals(background, png.getPixel(1, 1))
        assertTrue(activity.isFinishing)
    }
}
