/*
 * Stand-in for Google Mobile Ads' RewardItem (com.google.android.gms.ads.rewarded), which no registry here
 * serves. Written from the app's calls, which only receive it (no member is read).
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
