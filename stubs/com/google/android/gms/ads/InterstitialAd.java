// Stand-in for Google Mobile Ads' InterstitialAd: no ad network here, so every load answers
// "no fill" through the listener, posted to the main thread as a real callback is.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private AdListener adListener;

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Google's InterstitialAd throws when no ad unit id is set before loadAd; this checks nothing.
     */
    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show() {
        Log.d("InterstitialAd", "show");
    }
}
