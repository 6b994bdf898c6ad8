// Stand-in for the app-open ad manager of the com.brarelix ad library: no ad ever loads.
package com.brarelix.aoa

import android.app.Application
import com.brarelix.aoa.configs.Configs

object AppOpenAdManager {
    fun loadAppOpenAds(application: Application, configs: Configs) {}
}
