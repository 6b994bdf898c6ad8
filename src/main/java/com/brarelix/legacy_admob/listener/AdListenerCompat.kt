/*
 * Defines ad lifecycle callbacks with empty default bodies, so subclasses override only the events
 * they handle.
 */
package com.brarelix.legacy_admob.listener

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError

/**
 * Compat listener for ad lifecycle events.
 */
abstract class AdListenerCompat {
    open fun onAdClosed() {}
    /**
     * Load failures arrive as LoadAdError, while show failures below arrive as a plain AdError.
     */
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdFailedToShow(adError: AdError) {}
    open fun onAdOpened() {}
    open fun onAdLoaded() {}
    open fun onAdImpression() {}
}
