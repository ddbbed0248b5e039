// Stand-in for the Google Mobile Ads InterstitialAd: a full-screen ad that is loaded, then
// shown once. Nothing is fetched or displayed; a load completes on the next main-looper turn,
// and a show is logged under the tag "InterstitialAd" so runs can count them.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        // The context is not needed: nothing is displayed.
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** Starts a load; it completes asynchronously on the main looper, then tells the listener. */
    public void loadAd(AdRequest request) {
        // Every load succeeds, even with no ad unit ID, unlike the real class, which throws
        // IllegalStateException without one and may report onAdFailedToLoad.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad, which uses it up; without a loaded ad it only logs that. */
    public void show() {
        if (!loaded) {
            Log.i(TAG, "Interstitial not ready, nothing to show for ad unit " + adUnitId);
            return;
        }
        loaded = false;
        Log.i(TAG, "Interstitial shown for ad unit " + adUnitId);
    }
}
