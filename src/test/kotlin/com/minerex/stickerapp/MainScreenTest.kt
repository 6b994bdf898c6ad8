/*
 * Exercises MainActivity as a whole. A push message becomes a notification whose tap reopens the
 * activity and refetches the packs. The What's New sheet shows once per stored version, and the
 * drawer's share, rate, other-apps and exit items are checked along with back-button paging.
 * Screens come from mainOnTab, or are built by hand when an observer must be attached before
 * onCreate. Intents the activity starts are read from the shadow's started-activity queue, and
 * waitFor or idleFor runs posted work between steps.
 */
package com.minerex.stickerapp

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import com.minerex.stickerapp.service.FirebasePushService
import com.minerex.stickerapp.ui.activities.MainActivity
import com.minerex.stickerapp.utils.StickerBook
import com.minerex.stickerapp.viewmodel.StickersViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() {
        serverData()
        clearStickerBook()
        setOnline(true)
    }

    @Test
    fun pushNotificationOpensMainWhichReloadsThePacks() {
        // The service gets a notification-only RemoteMessage and posts exactly one notification,
        // on channel 2222, with the same title and text.
        val service = Robolectric.buildService(FirebasePushService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("New stickers", "Diwali pack is here")))

        val manager = app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("2222", posted.channelId)
        assertEquals("New stickers", shadowOf(posted).contentTitle)
        assertEquals("Diwali pack is here", shadowOf(posted).contentText)
        // The notification's tap intent opens MainActivity with the isFromFirebaseNotification
        // flag set.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("isFromFirebaseNotification", false))

        // a first start puts the server's packs in StickerBook; the tapped screen then fetches them afresh
        mainOnTab(1).second.let { page -> waitFor { page.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 } }
        // Built but not yet created, so the view model can be observed before onCreate starts any
        // load; each LOADED state adds one to loads.
        val tapped = Robolectric.buildActivity(MainActivity::class.java, tap)
        var loads = 0
        ViewModelProvider(tapped.get())[StickersViewModel::class.java].observeLoadingState(ResumedOwner()) { if (it == StickersViewModel.LOADED) loads++ }
        val main = tapped.setup().get()
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        pager.setCurrentItem(1, false)
        waitFor { true }
        // The flag reads false even though the default here is true, so after start the activity
        // holds it in its intent as false.
        assertFalse(main.intent.getBooleanExtra("isFromFirebaseNotification", true))
        val hindi = (pager.adapter!!.instantiateItem(pager, 1) as androidx.fragment.app.Fragment).requireView()
        // the plain load and the fresh fetch have both ended: each pack is listed once and held once
        waitFor { loads == 2 }
        // Two rows on tab 1, with each title appearing once among the visible texts. StickerBook
        // holds five packs, all with different identifiers.
        assertEquals(2, hindi.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals(listOf("Tyohar Wishes", "Namaste Greetings"), texts(hindi).filter { it == "Tyohar Wishes" || it == "Namaste Greetings" })
        val held = StickerBook.getAllStickerPacks().map { it.identifier }
        assertEquals(listOf("english_animals", "english_moods", "hindi_festivals", "hindi_greetings", "marathi_friends"), held.sorted())
    }

    @Test
    fun whatsNewShowsOncePerVersionAndGreatRemembersIt() {
        // On the first start the What's New sheet appears after a delay. Its positive button
        // closes it and stores 112 as appSavedVersion.
        val (main, _) = mainOnTab(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        val sheet = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(sheet.isShowing)
        assertTrue(texts(sheet.view).contains("What's New"))
        sheet.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { true }
        assertFalse(sheet.isShowing)
        assertEquals(112, main.getSharedPreferences("appChangelogTrack", Context.MODE_PRIVATE).getInt("appSavedVersion", -1))

        // reset forgets the earlier dialog, so a null latest dialog proves the second start, with
        // the version already stored, shows none.
        ShadowDialog.reset()
        mainOnTab(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun drawerSharesRatesOpensOtherAppsAndExitsAndBackStepsLeftThenAsksToExit() {
        // Starts on tab 2 so back presses can be seen moving left.
        val (main, _) = mainOnTab(2)
        val menu = main.findViewById<NavigationView>(R.id.navigation_view).menu
        // Runs a drawer item, idles, and returns the next activity it started, or null.
        fun choose(id: Int): Intent? {
            menu.performIdentifierAction(id, 0)
            waitFor { true }
            return shadowOf(main).nextStartedActivity
        }
        // Share sends plain text ending in the app's Play Store link.
        val share = choose(R.id.nav_share)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Download Now: https://play.google.com/store/apps/details?id=com.minerex.stickerapp"))

        // Registers a named package as a handler of the intent so the package manager resolves it.
        fun handles(app: String, intent: Intent) = shadowOf(main.packageManager).addResolveInfoForIntent(intent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app; name = "$app.Main" } })
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.minerex.stickerapp"))
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.minerex.stickerapp"))
        // With activity checks on and only the web link resolvable, rate opens the web page. Once
        // a store app handles market links, that link is chosen instead.
        handles("browser", web)
        shadowOf(main.application).checkActivities(true)
        assertEquals(web.data, choose(R.id.nav_rate)!!.data)
        handles("store", market)
        assertEquals(market.data, choose(R.id.nav_rate)!!.data)
        // Checks are turned off again so the other-apps intent is recorded without a resolver for
        // it.
        shadowOf(main.application).checkActivities(false)
        assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=MINEREX+APPS"), choose(R.id.nav_otherapp)!!.data)

        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // Each back press moves one tab left, from 2 to 1 to 0. On tab 0 back asks to exit, and
        // the negative button keeps the activity running.
        main.onBackPressed()
        assertEquals(1, pager.currentItem)
        main.onBackPressed()
        main.onBackPressed()
        assertEquals(0, pager.currentItem)
        val exit = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you Sure to Exit this App?", exit.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { true }
        assertFalse(main.isFinishing)

        // The drawer's exit item raises a dialog whose positive button finishes the activity.
        choose(R.id.nav_exit)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertTrue(main.isFinishing)
    }
}
