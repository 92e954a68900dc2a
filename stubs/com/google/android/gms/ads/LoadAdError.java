/*
 * Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads), which no registry here serves.
 * Written from the app's calls: what a failed ad load reports.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
