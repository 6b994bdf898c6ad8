/*
 * Sets up the app at startup. In-app purchases are initialised first because the purchase state
 * decides whether app open ads get loaded; the Mobile Ads SDK is initialised after that. Ads are
 * configured only if nothing was purchased at launch, and the configuration carries a purchase
 * re-check callback and five activity classes. Firebase messaging setup runs whatever the purchase
 * state.
 */
package com.minerex.stickerapp.app

import android.app.Application
import androidx.annotation.Keep
import com.google.android.gms.ads.MobileAds
import com.google.firebase.messaging.FirebaseMessaging
import com.brarelix.aoa.AppOpenAdManager
import com.brarelix.aoa.configs.Configs
import com.brarelix.aoa.idelay.InitialDelay
import com.minerex.new_stickers.activities.CreateOwnStickerActivity
import com.minerex.new_stickers.activities.ImageEraserActivity
import com.minerex.stickerapp.R
import com.minerex.stickerapp.ui.activities.MainActivity
import com.minerex.stickerapp.ui.activities.StickerDetailActivity
import com.minerex.stickerapp.ui.activities.custom.CustomPackDetailActivity
import com.minerex.stickerapp.utils.purchases.InAppPurchasesHandler

@Keep
class BaseApp : Application() {
    override fun onCreate() {
        super.onCreate()
        InAppPurchasesHandler.initInAppPurchases(this)
        MobileAds.initialize(this)
        if (!InAppPurchasesHandler.isPurchased()) {
            AppOpenAdManager.loadAppOpenAds(
                this,
                Configs(
                    InitialDelay.NONE,
                    getString(R.string.AppOpenAd),
                    null,
                    false,
                    {
                        // Unlike the check above, this re-reads the purchase state each time it is
                        // invoked, so it can return false after a purchase made later.
                        !InAppPurchasesHandler.isPurchased()
                    },
                    arrayListOf(
                        MainActivity::class.java,
                        StickerDetailActivity::class.java,
                        CustomPackDetailActivity::class.java,
                        CreateOwnStickerActivity::class.java,
                        ImageEraserActivity::class.java
                    )
                )
            )
        }
        // Init Firebase Cloud Messaging
        val firebaseMessaging = FirebaseMessaging.getInstance()
        firebaseMessaging.isAutoInitEnabled = true
        firebaseMessaging.subscribeToTopic("toAll")
    }
}
