package com.minerex.stickerapp

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.viewpager.widget.ViewPager
import com.minerex.stickerapp.ui.activities.MainActivity
import com.minerex.stickerapp.utils.StickerBook
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.StickerServer
import java.io.File
import java.nio.file.Files

val app: Context get() = RuntimeEnvironment.getApplication()

/**
 * Starts the stand-in sticker server once per JVM on a copy of stubs/server/data (which tests may
 * change) and points ServerEndpoints at it; returns that copy. Call before the app reads
 * ServerEndpoints.
 */
fun serverData(): File {
    System.getProperty("stickers.test.data")?.let { return File(it) }
    val dir = Files.createTempDirectory("sticker-data").toFile()
    File("stubs/server/data").copyRecursively(dir)
    System.setProperty("stickers.server", StickerServer.start(0, dir))
    System.setProperty("stickers.test.data", dir.path)
    return dir
}

/** The device's connection (the system's part): Wi-Fi when online, no active network when not. */
fun setOnline(online: Boolean) {
    val manager = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(manager).setDefaultNetworkActive(online)
    if (online) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
}

/** Runs the main looper until condition holds (background work posts back to it). */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The texts of the visible TextViews under view, in layout order. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** A quick horizontal fling across view, right to left when leftwards. */
fun swipe(view: View, leftwards: Boolean) {
    val (from, to) = (if (leftwards) 0.9f to 0.1f else 0.1f to 0.9f).let { (a, b) -> a * view.width to b * view.width }
    var time = 0L
    fun send(action: Int, x: Float) {
        val event = MotionEvent.obtain(0, time, action, x, view.height / 2f, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
        time += 10
    }
    send(MotionEvent.ACTION_DOWN, from)
    for (step in 1..4) send(MotionEvent.ACTION_MOVE, from + (to - from) * step / 5)
    send(MotionEvent.ACTION_UP, to)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The class names of the activities that activity started since the last call. */
fun started(activity: Activity): List<String> =
    generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

/** Empties StickerBook, which outlives a test within its sandbox. */
fun clearStickerBook() {
    StickerBook.getAllStickerPacks().forEach { StickerBook.removeSticker(it.identifier) }
}

/** A lifecycle owner that stays resumed, for observing LiveData outside a screen. */
class ResumedOwner : LifecycleOwner {
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    override fun getLifecycle(): Lifecycle = registry
}

/** MainActivity, started online with the server's packs, on tab index once its page shows. */
fun mainOnTab(index: Int): Pair<MainActivity, View> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val pager = main.findViewById<ViewPager>(R.id.view_pager)
    pager.setCurrentItem(index, false)
    waitFor { true }
    return main to (pager.adapter!!.instantiateItem(pager, index) as Fragment).requireView()
}

/** WhatsApp is another app: installing a package of its name lets the app see it. */
fun installWhatsApp() = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = "com.whatsapp"
    applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp"; enabled = true }
})
