package com.brarelix.legacy_admob.listener

import androidx.annotation.NonNull
import com.google.android.gms.ads.rewarded.RewardItem

/**
 * Compat listener for rewarded ads, adding a callback for earned rewards.
 */
abstract class RewardedAdListenerCompat : AdListenerCompat() {
    /**
     * Defaults to a no-op, like the inherited lifecycle callbacks.
     */
    open fun onUserEarnedReward(@NonNull reward: RewardItem) {}
}
