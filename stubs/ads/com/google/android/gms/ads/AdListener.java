// Stand-in for the ad SDK's AdListener: no ad ever loads here, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
