/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which no registry here serves.
 * Written from the app's calls: an empty request; the ad stand-ins load nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
