/*
 * Stand-in for Google Mobile Ads' AdMobAdapter (com.google.ads.mediation.admob), which no registry here
 * serves. Written from the app's calls: only the class that keys the AdMob network extras of a request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
