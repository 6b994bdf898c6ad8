package com.minerex.stickerapp

import android.os.Looper
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient
import com.minerex.stickerapp.ui.activities.BlankActivity
import com.minerex.stickerapp.ui.activities.MainActivity
import com.minerex.stickerapp.utils.purchases.InAppPurchasesHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Covers the remove-ads purchase. The toolbar item opens BlankActivity, which runs the billing
 * flow and finishes, and the outcome is read from InAppPurchasesHandler. BillingClient's test
 * switches decide whether setup succeeds and whether the next flow buys. The handler singleton is
 * cleared and reinitialised around each test, so one test's purchase or billing state does not
 * carry into the next.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /** The handler is a process-wide singleton: each test starts it afresh on its own app. */
    private fun forgetPurchases() =
        InAppPurchasesHandler::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)

    /**
     * Drops the old instance first, so initInAppPurchases builds one on the current test's
     * application and current billing switches.
     */
    private fun restartPurchases() {
        forgetPurchases()
        InAppPurchasesHandler.initInAppPurchases(app)
    }

    @Before
    fun setUp() {
        serverData()
        clearStickerBook()
        setOnline(true)
        restartPurchases()
    }

    /**
     * The switches live on BillingClient itself, so they are put back to a working setup and a
     * non-buying flow for later tests.
     */
    @After
    fun tearDown() {
        BillingClient.setSetupResponseForTest(BillingClient.BillingResponseCode.OK)
        BillingClient.setNextFlowBuysForTest(false)
        forgetPurchases()
    }

    /**
     * Idles before reading the menu so the toolbar's items are in place; returns null once the
     * item has been removed.
     */
    private fun removeAdsItem(main: MainActivity) =
        main.findViewById<Toolbar>(R.id.toolbar).also { waitFor { true } }.menu.findItem(R.id.remove_ads)

    /**
     * BlankActivity starts its billing work on creation; 100 ms of main-looper time lets the flow
     * finish before its state is checked.
     */
    private fun blank() = Robolectric.buildActivity(BlankActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    @Test
    fun removeAdsOpensThePurchaseWhichIsCancelledUnlessBought() {
        val (main, _) = mainOnTab(1)
        val item = removeAdsItem(main)
        assertEquals("Remove Ads", item.title)
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.remove_ads, 0)
        assertEquals(BlankActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // By default the flow does not buy: the activity finishes, nothing is purchased and no
        // activity is started.
        val cancelled = blank()
        assertTrue(cancelled.isFinishing)
        assertFalse(InAppPurchasesHandler.isPurchased())
        assertEquals(null, shadowOf(cancelled).nextStartedActivity)

        // A buying flow marks the purchase and restarts MainActivity, whose toolbar then has no
        // remove-ads item.
        BillingClient.setNextFlowBuysForTest(true)
        val bought = blank()
        assertTrue(InAppPurchasesHandler.isPurchased())
        assertEquals(MainActivity::class.java.name, shadowOf(bought).nextStartedActivity.component!!.className)
        assertNull(removeAdsItem(mainOnTab(1).first))
    }

    @Test
    fun withoutBillingThePurchaseSaysNotSupportedAndCloses() {
        // Setup fails with BILLING_UNAVAILABLE, and the handler is rebuilt so it sees that result.
        // The purchase screen then toasts and closes, and the remove-ads item stays.
        BillingClient.setSetupResponseForTest(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
        restartPurchases()
        assertFalse(InAppPurchasesHandler.isBillingSupported())
        val blank = blank()
        assertTrue(blank.isFinishing)
        assertEquals("Billing is not supported on this device.", ShadowToast.getTextOfLatestToast())
        assertFalse(InAppPurchasesHandler.isPurchased())
        assertNotNull(removeAdsItem(mainOnTab(1).first))
    }
}
