/*
 * Builds and loads ad views and interstitials, taking each ad unit ID from string resources and
 * using the test IDs whenever AppConfig.testMode is set. The banner factories return views that
 * start GONE with a load already started, so the caller's listener (or, for
 * createBannerShowOnLoad, a built-in one) decides when they appear. attachBanner then moves a
 * banner into a container. The interstitial loaders skip a null context or disabled ads, and each
 * stores its new ad in a static field of AdHolder, replacing the previous one there.
 */
package com.ellalor.file.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ellalor.file.AppConfig;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.v2.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.common.Logger;

public class AdHelper {


    /**
     * Every banner and interstitial load in this class uses this plain request with no extras, so
     * a change here affects all of them at once.
     */
    public static AdRequest createAdRequest() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        return adRequest;
    }


    /**
     * Puts banner into bannerParent and makes the container visible; nothing happens when banner
     * is null or ads are disabled. Any exception, such as one from a null bannerParent, is logged
     * and swallowed, so callers get no failure signal.
     */
    public static void attachBanner(ViewGroup bannerParent, AdView banner) {
        try {
            if (banner != null && AppConfig.adsEnabled) {

                // A view can have only one parent and addView throws if the banner is still
                // attached elsewhere, so its old container is emptied first; this removes every
                // child of that container, not only the banner.
                if (banner.getParent() != null) {
                    ((ViewGroup) banner.getParent()).removeAllViews();
                }

                bannerParent.setVisibility(View.VISIBLE);
                // Clearing the target keeps at most one banner in it across repeated calls.
                bannerParent.removeAllViews();
                bannerParent.addView(banner);
            }
        } catch (Exception e) {
            Logger.log(e);
        }


    }

    /**
     * Same flow as createBanner but with a medium-rectangle size and the dialog unit ID. The
     * banner factories do not consult AppConfig.adsEnabled; only attachBanner does.
     */
    public static AdView createMediumDialogBanner(Context context, AdListener adListener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(AppConfig.testMode ? context.getResources().getString(R.string.ad_banner_test) : context.getResources().getString(R.string.ad_banner_medium_dialog));
        adView.loadAd(createAdRequest());
        // The returned view stays GONE until adListener or the caller makes it visible.
        adView.setAdListener(adListener);
        adView.setVisibility(View.GONE);
        return adView;
    }

    /**
     * Standard-size banner that starts hidden and already loading.
     */
    public static AdView createBanner(Context context, AdListener adListener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AppConfig.testMode ? context.getResources().getString(R.string.ad_banner_test) : context.getResources().getString(R.string.ad_banner));
        adView.loadAd(createAdRequest());
        adView.setAdListener(adListener);
        adView.setVisibility(View.GONE);
        return adView;
    }

    public static AdView createMediumMainBanner(Context context, AdListener adListener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(AppConfig.testMode ? context.getResources().getString(R.string.ad_banner_test) : context.getResources().getString(R.string.ad_banner_medium_main));
        adView.loadAd(createAdRequest());
        adView.setAdListener(adListener);
        adView.setVisibility(View.GONE);
        return adView;
    }

    /**
     * Standard banner that manages its own visibility: its listener switches it to VISIBLE on a
     * successful load and back to GONE on failure, so callers need no listener.
     */
    public static AdView createBannerShowOnLoad(Context context) {
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AppConfig.testMode ? context.getResources().getString(R.string.ad_banner_test) : context.getResources().getString(R.string.ad_banner));
        adView.loadAd(createAdRequest());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        // Starting hidden keeps an empty placeholder from taking layout space before the first ad
        // arrives.
        adView.setVisibility(View.GONE);
        return adView;
    }


    /**
     * Loads the app-start interstitial and shows it once loaded, but only when context is a
     * MainActivity that is not finishing; for any other context the ad is loaded and stored but
     * never shown here.
     */
    public static void loadAppStartInterstitial(final Context context) {

        Logger.log("");

        if (context != null && AppConfig.adsEnabled) {
            final InterstitialAd interstitialAd = new InterstitialAd(context);
            // getString on the context and on its resources read the same string table.
            interstitialAd.setAdUnitId(AppConfig.testMode ? context.getResources().getString(R.string.ad_interstitial_test) : context.getString(R.string.ad_interstitial_app_start));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (context instanceof MainActivity && !((MainActivity) context).isFinishing()) {
                        // This shows the ad whose load just finished, even if
                        // AdHolder.appStartInterstitial has since been replaced.
                        interstitialAd.show();
                    }
                }
            });
            interstitialAd.loadAd(createAdRequest());
            // Stored right after loadAd starts, so this field can hold an ad that is still
            // loading.
            AdHolder.appStartInterstitial = interstitialAd;
        }

    }

    /**
     * Keeps one reusable interstitial in AdHolder.interstitial: when a shown ad is closed, its
     * listener calls this method again, which builds and loads a fresh ad and overwrites the
     * field. A failed load is not retried, so the field keeps that unloaded ad until this method
     * runs again.
     */
    public static void loadInterstitialAndReload(final Context context) {
        if (context != null && AppConfig.adsEnabled) {
            InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(AppConfig.testMode ? context.getResources().getString(R.string.ad_interstitial_test) : context.getResources().getString(R.string.ad_interstitial));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    loadInterstitialAndReload(context);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                }
            });
            interstitialAd.loadAd(createAdRequest());
            AdHolder.interstitial = interstitialAd;
        }
    }

    /**
     * Loads an interstitial into AdHolder.giftInterstitial without showing it; on success it
     * broadcasts the action_gift_ad_loaded intent so a registered receiver can react. Nothing is
     * sent on failure.
     */
    public static void loadGiftInterstitial(final Context context) {
        if (context != null && AppConfig.adsEnabled) {
            InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(AppConfig.testMode ? context.getResources().getString(R.string.ad_interstitial_test) : context.getResources().getString(R.string.ad_interstitial));
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Intent intent = new Intent("action_gift_ad_loaded");
                    context.sendBroadcast(intent);
                }
            });
            interstitialAd.loadAd(createAdRequest());
            AdHolder.giftInterstitial = interstitialAd;
        }
    }
}
