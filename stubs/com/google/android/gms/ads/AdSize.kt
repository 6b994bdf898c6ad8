// Stand-in for Google Mobile Ads (no ad service here): no ad ever loads.
package com.google.android.gms.ads

class AdSize private constructor() {
    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize()
    }
}
