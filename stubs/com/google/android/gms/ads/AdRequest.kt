// Stand-in for Google Mobile Ads (no ad service here): no ad ever loads.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
