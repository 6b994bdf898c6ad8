// Stand-in for the app-open ad settings of the com.brarelix ad library (no ad ever loads).
package com.brarelix.aoa.configs

import com.brarelix.aoa.idelay.InitialDelay
import com.google.android.gms.ads.AdRequest

class Configs(
    val initialDelay: InitialDelay,
    val adUnitId: String,
    val adRequest: AdRequest?,
    val showInAllActivities: Boolean,
    val shouldShowAd: () -> Boolean,
    val activities: ArrayList<Class<*>>
)
