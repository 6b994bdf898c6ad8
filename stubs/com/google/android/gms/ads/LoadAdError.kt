// Stand-in for Google Mobile Ads (no ad service here): no ad ever loads.
package com.google.android.gms.ads

class LoadAdError(message: String) : AdError(message)
