// Stand-in for the interstitial ad of the com.brarelix ad library: no ad ever loads, so isLoaded stays false.
package com.brarelix.legacy_admob.interstitial;

import android.app.Activity;
import android.content.Context;

import com.brarelix.legacy_admob.listener.AdListenerCompat;
import com.google.android.gms.ads.AdRequest;

public class InterstitialAdCompat {
    private String adUnitId;
    private AdListenerCompat adListener;

    public InterstitialAdCompat(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListenerCompat getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListenerCompat adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd() {
    }

    public void loadAd(AdRequest request) {
    }

    public void showAd() {
    }

    public void showAd(Activity activity) {
    }
}
