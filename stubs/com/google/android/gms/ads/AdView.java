// Stand-in for Google Mobile Ads' banner AdView: no ad network here, so every load answers
// "no fill" through the listener, posted to the main thread as a real callback is.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Google's AdView throws IllegalStateException when ad size or unit id is unset; this checks
     * neither.
     */
    public void loadAd(AdRequest request) {
        Log.d("AdView", getResources().getResourceEntryName(getId()) + ": no fill");
        post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
