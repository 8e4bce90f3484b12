/*
 * Process-wide static slots holding the current ad objects; AdHelper's interstitial loaders
 * overwrite the three interstitial fields on each load, and other code reads them.
 */
package com.ellalor.file.util;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHolder {
    public static InterstitialAd interstitial;
    public static InterstitialAd giftInterstitial;
    public static InterstitialAd appStartInterstitial;

    public static int adCounter = 0;

    public static AdView mainMediumBanner;
    public static AdView dialogMediumBanner;
    public static AdView banner;
    public static AdView autoShowBanner;

}
