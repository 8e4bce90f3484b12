// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): an ad request; ads never
// fill here, so a load always ends in ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    // Reports "no fill" to the listener set at that time, on the main thread after the call returns
    void deliverNoFill(final Object owner) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = owner instanceof AdView ? ((AdView) owner).getAdListener()
                        : ((InterstitialAd) owner).getAdListener();
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
