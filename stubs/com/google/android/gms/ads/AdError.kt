// Stand-in for Google Mobile Ads (no ad service here): no ad ever loads.
package com.google.android.gms.ads

open class AdError(val message: String)
