// Stand-in for the ad SDK's interstitial: no ad server exists here, so none ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false, unlike the SDK once loaded.
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdListener listener) {
    }
}
