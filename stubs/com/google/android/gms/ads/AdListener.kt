// Stand-in for Google Mobile Ads (no ad service here): no ad ever loads.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
