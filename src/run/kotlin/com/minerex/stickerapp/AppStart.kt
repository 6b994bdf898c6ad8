package com.minerex.stickerapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import android.animation.ValueAnimator
import server.StickerServer
import java.io.File

/**
 * The README's start command (not a test): the stand-in sticker server on 127.0.0.1 serving
 * stubs/server/data, then the app as Android starts it (BaseApp, the launcher). It plays the
 * system's part (the device is online; the storage prompt is answered with Allow), prints what each
 * screen shows and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var shot = 0

    /** Prints the texts of the given parts of the screen and saves a PNG of the whole of it. */
    private fun show(name: String, view: View, parts: List<View> = listOf(view)) {
        waitFor { true }
        println("\n=== $name ===")
        parts.flatMap(::texts).filter { it.isNotBlank() }.forEach { println("  " + it.replace("\n", " / ")) }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE) }.also { view.draw(it) }
        val file = File(screens, "%02d-%s.png".format(++shot, name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (saved ${file.path})")
    }

    private fun launch(intent: Intent): Activity {
        val className = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun start() {
        val server = StickerServer.start(0, File("stubs/server/data"))
        System.setProperty("stickers.server", server)
        println("Sticker server stand-in: $server")
        setOnline(true)
        ValueAnimator.setDurationScale(0f) // animations end at once: each frame is drawn for real

        val launcher = launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))
        val request = shadowOf(launcher).lastRequestedPermission
        println("\n${launcher.javaClass.simpleName} asks for ${request.requestedPermissions.joinToString()}: answered Allow")
        shadowOf(launcher.application).grantPermissions(*request.requestedPermissions)
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))

        val onboarding = launcher.findViewById<View>(R.id.container)
        var next = started(launcher)
        var page = 1
        while (next.isEmpty()) {
            show("Onboarding page ${page++}", launcher.window.decorView)
            swipe(onboarding, leftwards = true)
            next = started(launcher)
        }

        val main = launch(Intent().setClassName(app, next.single()))
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        val toolbar = main.findViewById<View>(R.id.toolbar)
        for (index in 0 until tabs.tabCount) {
            pager.setCurrentItem(index, false)
            // the page on screen, once its packs, or its message, show
            fun page() = (0 until pager.childCount).map(pager::getChildAt).firstOrNull { it.left == pager.scrollX } ?: pager
            waitFor(15_000) { texts(page()).any { it.isNotBlank() } }
            Thread.sleep(1_000) // the previews load
            show("Main tab ${index + 1} (${tabs.getTabAt(index)!!.text})", main.window.decorView, listOf(toolbar, page()))
        }

        // the user taps the first Hindi pack, then its first sticker
        pager.setCurrentItem(1, false)
        waitFor { true }
        (0 until pager.childCount).map(pager::getChildAt).first { it.left == pager.scrollX }
            .findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        val detail = launch(shadowOf(main).nextStartedActivity)
        Thread.sleep(1_000)
        show("Pack detail", detail.window.decorView)
        detail.findViewById<RecyclerView>(R.id.sticker_list).getChildAt(0).performClick()
        show("Sticker preview", ShadowDialog.getLatestDialog().window!!.decorView)
    }
}
