package com.google.android.gms.ads.nativead;

/**
 * Stand-in for Google Mobile Ads' NativeAd (ad service, not on the class path). The stand-in ad
 * service loads no ads, so none is ever made; the code only keeps one in a field.
 */
public abstract class NativeAd {
}
