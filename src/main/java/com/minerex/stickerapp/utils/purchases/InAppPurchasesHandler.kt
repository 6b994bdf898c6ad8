/*
 * Handles one in-app product through the Play Billing client, kept as a process-wide singleton.
 * Building the instance starts the connection. On successful setup it restores the purchased flag
 * and token from existing purchases, and it stores the product's details JSON. purchase rebuilds
 * SkuDetails from that stored JSON to launch the flow. The result comes back in the client's
 * listener, which acknowledges the purchase, sets the flag and calls the stored callback. State
 * lives in the "inAppPurchasesHandler" preferences and the singleton's callbacks.
 * initInAppPurchases must run before purchase; the query methods return false until then.
 */
package com.minerex.stickerapp.utils.purchases

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.minerex.stickerapp.BuildConfig
import com.minerex.stickerapp.utils.exception.IllegalBuildException
import org.json.JSONException

class InAppPurchasesHandler private constructor(context: Context) {

    companion object {

        private const val TAG = "StickersApp"

        /**
         * Volatile so a singleton assigned on one thread is seen by reads on others.
         */
        @Volatile
        private var singleton: InAppPurchasesHandler? = null

        /**
         * Synchronized so concurrent first calls create only one instance. Later calls are
         * ignored, including their context.
         */
        @Synchronized
        fun initInAppPurchases(context: Context) {
            if (singleton == null) {
                singleton = InAppPurchasesHandler(context)
            }
        }

        /**
         * Does nothing while the client is not ready, so neither callback fires in that case. The
         * callbacks replace any set by an earlier call and are run later from the purchases
         * listener.
         */
        fun purchase(
            activity: Activity,
            purchaseCallback: (() -> Unit)?,
            cancelledCallback: (() -> Unit)?
        ) {
            val billingClient = singleton!!.billingClient
            if (billingClient.isReady) {
                singleton?.callback = purchaseCallback
                singleton?.cancelledCallback = cancelledCallback
                try {
                    singleton?.billingClient?.launchBillingFlow(
                        activity, BillingFlowParams.newBuilder().setSkuDetails(
                            SkuDetails(singleton!!.skuJson)
                        ).build()
                    )
                } catch (jsonException: JSONException) {
                    cancelledCallback?.invoke()
                    jsonException.printStackTrace()
                }
            }
        }

        /**
         * Reads the persisted flag, so it reflects the last stored state rather than a live query.
         */
        fun isPurchased(): Boolean {
            singleton?.let {
                return it.isAdRemoved
            }
            return false
        }

        fun consume(callback: () -> Unit) {
            // Allowed only in "fakeRelease" builds; any other build type throws before anything is
            // consumed.
            if (BuildConfig.BUILD_TYPE != "fakeRelease") {
                IllegalBuildException.throwIllegalBuildException()
            }
            singleton?.let {
                it.billingClient.consumeAsync(
                    ConsumeParams.newBuilder().setPurchaseToken(it.skuToken).build()
                ) { _, _ ->
                    Log.d(TAG, "Item Consumed")
                    // Clears the flag after consumption so the item can be bought again. This runs
                    // whatever result the consume call reports.
                    singleton?.setAdRemoved(false)
                    callback()
                }
            }
        }

        fun isBillingSupported(): Boolean {
            singleton?.let {
                return it.isBillingSupported
            }
            return false
        }

    }

    /**
     * Assigned in init(context) during construction, before any companion method can reach the
     * instance.
     */
    private lateinit var billingClient: BillingClient

    private val testSKU = "android.test.purchased"

    private val productionSKU = "stickers_remove_ads"
    /**
     * Starts true and turns false only when setup reports a non-OK code. It therefore reads true
     * while the connection is still pending.
     */
    private var isBillingSupported = true

    // The test SKU is only used in "fakeRelease" builds
    private val relevantSkuItem: String
        get() = if (BuildConfig.BUILD_TYPE == "fakeRelease") testSKU else productionSKU

    private val sharedPreferences =
        context.getSharedPreferences("inAppPurchasesHandler", Context.MODE_PRIVATE)

    private var callback: (() -> Unit)? = null

    private var cancelledCallback: (() -> Unit)? = null

    /**
     * Written only from the purchases query at setup; consume sends this token.
     */
    private val skuToken: String
        get() = sharedPreferences.getString("skuToken", "") ?: ""

    private val skuJson: String
        get() = sharedPreferences.getString("skuJson", "") ?: ""

    private val isAdRemoved: Boolean
        get() = sharedPreferences.getBoolean("isAdRemoved", false)

    private fun saveSkuJson(json: String) {
        sharedPreferences.edit().putString("skuJson", json).apply()
    }

    private fun saveSkuToken(skuToken: String) {
        sharedPreferences.edit().putString("skuToken", skuToken).apply()
    }

    private fun setAdRemoved(value: Boolean) {
        Log.d(TAG, "Purchase: ${if (value) "Ads Removed" else "Ads Consumed"}")
        sharedPreferences.edit().putBoolean("isAdRemoved", value).apply()
    }

    private fun init(context: Context) {

        // Receives the results of purchase flows.
        billingClient = BillingClient.newBuilder(context)
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (purchase in purchases) {
                        // Skips pending purchases and ones already acknowledged.
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                            billingClient.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken).build()
                            ) { ackResult ->
                                if (ackResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                    return@acknowledgePurchase
                                }
                                // The flag and success callback depend on a successful
                                // acknowledgement and a case-insensitive SKU match.
                                purchase.skus.forEach {
                                    if (it.equals(relevantSkuItem, true)) {
                                        setAdRemoved(true)
                                        callback?.invoke()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A non-OK code or a null list, including a user cancel, goes to the cancel
                    // callback.
                    cancelledCallback?.invoke()
                }
            }
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            // Only logs here; the connection is not restarted.
            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Purchase: Billing Service Disconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Purchase: Billing Client Connection Established")
                    // Purchases are only available once the asynchronous query completes
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchases ->
                        purchases.forEach { purchase ->
                            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                                // Pending or other non-purchased entries don't restore the flag.
                                return@forEach
                            }
                            purchase.skus.forEach { sku ->
                                if (sku.equals(relevantSkuItem, true)) {
                                    // Keeps the token so consume can later release this purchase.
                                    saveSkuToken(purchase.purchaseToken)
                                    setAdRemoved(true)
                                }
                            }
                        }
                    }
                    // Requests details for the single relevant SKU.
                    billingClient.querySkuDetailsAsync(
                        SkuDetailsParams.newBuilder().setSkusList(ArrayList<String>().also {
                            it.add(relevantSkuItem)
                        }
                        ).setType(BillingClient.SkuType.INAPP).build()
                    ) { _, skuDetails ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (skuDetails != null) {
                                skuDetails.forEach {
                                    if (it.sku.equals(relevantSkuItem, true)) {
                                        // Stores the raw JSON, which purchase later turns back
                                        // into SkuDetails.
                                        saveSkuJson(it.originalJson)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Billing stays unusable; isBillingSupported reports false from now on.
                    isBillingSupported = false
                    Log.d(TAG, "Purchase: ${billingResult.debugMessage}")
                }
            }
        })
    }

    /**
     * Runs after the property initializers above, so sharedPreferences exists before any billing
     * callback writes to it.
     */
    init {
        init(context)
    }

}
