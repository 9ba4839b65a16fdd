/*
 * Static holder of ad state. showInterstitial shows the caller's loading overlay and starts an
 * interstitial load. The ad listener then either shows the ad and records that, or just hides the
 * overlay. dismissLoading hides the overlay of the last listener passed in.
 */
package com.prirovik.common.util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {

    public interface AdLoadingListener {
        void showAdLoading();

        void hideAdLoading();
    }

    public static boolean sessionStarted = false;
    // No purchase in this project removes the ads.
    public static boolean adsRemoved = false;
    /**
     * Set once an ad is shown; nothing in this class clears it.
     */
    public static boolean adShown = false;
    /**
     * Reset at each request; a loaded ad is shown only while this is still false.
     */
    public static boolean timedOut = false;
    /**
     * The last listener given to showInterstitial; dismissLoading reports to it.
     */
    public static AdLoadingListener loadingListener = null;

    /**
     * Shows the loading overlay and fetches an interstitial. It is shown only when it loads before
     * the caller's time-out; loaded or failed, the overlay is dismissed.
     */
    public static void showInterstitial(AdLoadingListener listener) {
        loadingListener = listener;
        timedOut = false;
        // The overlay goes up before the load starts, so both listener paths below end in
        // dismissLoading.
        listener.showAdLoading();

        final InterstitialAd interstitialAd = new InterstitialAd();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (!timedOut) {
                    interstitialAd.show();
                    adShown = true;
                }
                dismissLoading();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                dismissLoading();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Does nothing until a listener has been set. It keeps no record of earlier calls, so each
     * call reaches hideAdLoading.
     */
    public static void dismissLoading() {
        if (loadingListener != null) {
            loadingListener.hideAdLoading();
        }
    }
}
