// Stand-in for Google Mobile Ads (no ad service here): no ad ever loads.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

/**
 * An empty view: loadAd asks no server, so its listener never hears onAdLoaded.
 */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {}
}
