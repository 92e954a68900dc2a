/*
 * Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (com.google.android.gms.ads), which no
 * registry here serves. Written from the app's calls.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {

    void onUserEarnedReward(RewardItem rewardItem);
}
