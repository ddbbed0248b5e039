// Stand-in for the Google Mobile Ads AdListener: callers subclass it to hear ad events.
package com.google.android.gms.ads;

public class AdListener {

    public AdListener() {
    }

    /** Called once an ad has finished loading. Does nothing unless overridden. */
    public void onAdLoaded() {
    }
}
