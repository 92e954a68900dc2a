/*
 * Stand-in for the User Messaging Platform's UserMessagingPlatform (com.google.android.ump), which no
 * registry here serves. Written from the app's calls: the consent information answers that ads may be
 * requested (the ad stand-ins then load nothing).
 */
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {

    private static final ConsentInformation CONSENT = new ConsentInformation() {
        @Override
        public boolean canRequestAds() {
            return true;
        }
    };

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT;
    }
}
