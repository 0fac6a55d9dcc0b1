// Stand-in for Google Mobile Ads' AdRequest (play-services-ads): no ad service is had here.
package com.google.android.gms.ads;

public final class AdRequest {
    /** No ad was available for the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
