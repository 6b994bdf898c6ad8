package com.minerex.stickerapp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import com.minerex.stickerapp.ui.activities.MainActivity
import com.minerex.stickerapp.ui.activities.RequestPermissions
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Follows launches through RequestPermissions. On first launch it covers the storage request, the
 * onboarding pages after a grant and the switch to MainActivity after the last page. On later
 * launches it checks the direct jump to MainActivity. A second test denies the request and uses
 * the notice dialog to ask again. Permission results are delivered by calling
 * onRequestPermissionsResult by hand, after granting through the shadow application where needed.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Both storage permissions are requested together, in this order.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun setUp() {
        serverData()
        setOnline(true)
    }

    @Test
    fun firstRunShowsOnboardingOnceThenGoesStraightToMain() {
        // The app has subscribed to the toAll topic by the time it starts.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("toAll"))
        val first = Robolectric.buildActivity(RequestPermissions::class.java).setup().get()
        assertEquals(storage.toList(), shadowOf(first).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(first.application).grantPermissions(*storage)
        // 0 is PERMISSION_GRANTED for both entries; after it the onboarding pager shows its first
        // page.
        first.onRequestPermissionsResult(1, storage, intArrayOf(0, 0))
        val onboarding = first.findViewById<android.view.View>(R.id.container)
        waitFor { texts(onboarding).contains("Stickers") }
        // Four left swipes reach the fifth page, showing Free, without leaving. One more finishes
        // onboarding, starts MainActivity and saves isShown.
        repeat(4) { swipe(onboarding, leftwards = true) }
        assertTrue(texts(onboarding).contains("Free"))
        assertFalse(started(first).contains(MainActivity::class.java.name))

        swipe(onboarding, leftwards = true)
        assertEquals(listOf(MainActivity::class.java.name), started(first))
        assertTrue(app.getSharedPreferences("onBoarding", Context.MODE_PRIVATE).getBoolean("isShown", false))

        // With isShown saved, a new launch starts MainActivity straight away and finishes.
        val next = Robolectric.buildActivity(RequestPermissions::class.java).setup().get()
        assertEquals(listOf(MainActivity::class.java.name), started(next))
        assertTrue(next.isFinishing)
    }

    @Test
    fun deniedStorageShowsNoticeWhoseButtonAsksAgain() {
        val activity = Robolectric.buildActivity(RequestPermissions::class.java).setup().get()
        val firstRequest = shadowOf(activity).lastRequestedPermission
        // -1 is PERMISSION_DENIED. The Notice dialog's positive button makes a new request for the
        // same two permissions, a different request object from the first.
        activity.onRequestPermissionsResult(1, storage, intArrayOf(-1, -1))

        val notice = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Notice!", shadowOf(notice).title)
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val again = shadowOf(activity).lastRequestedPermission
        assertNotSame(firstRequest, again)
        assertEquals(storage.toList(), again.requestedPermissions.toList())
    }
}
