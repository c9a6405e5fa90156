package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdListener (ad service, not on the class path): override what you need. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
