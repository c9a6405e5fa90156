package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus (play-services-ads, an ad service, not on
 * the class path): what MobileAds.initialize hands to its listener. The code reads nothing from it.
 */
public interface InitializationStatus {
}
