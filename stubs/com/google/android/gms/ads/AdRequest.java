/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which no registry here serves.
 * Written from the app's calls: a request that takes its network extras; the ad stand-ins load nothing.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /** Extras for the ad network behind the adapter class, such as "npa" for non-personalized ads. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            // The extras are ignored here; the SDK's builder keeps them.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
