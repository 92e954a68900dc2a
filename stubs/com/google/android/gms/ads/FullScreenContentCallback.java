/*
 * Stand-in for Google Mobile Ads' FullScreenContentCallback (com.google.android.gms.ads), which no
 * registry here serves. Written from the app's calls (never called: no full-screen ad ever loads).
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
