// Stand-in for the ad container view of the com.brarelix ad library: no ad ever loads, so it stays empty.
package com.brarelix.acv

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdContainerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun insertAdView(adUnitId: String) {}
}
