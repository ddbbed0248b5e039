// Stand-in for the Google Mobile Ads AdRequest: an ad request built with AdRequest.Builder.
// No ad is fetched; the request only marks which load call it belongs to.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        /**
         * Takes no options, unlike the library's Builder, which adds keywords and extras.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
