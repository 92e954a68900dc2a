/*
 * Stand-in for the User Messaging Platform's ConsentInformation (com.google.android.ump), which no
 * registry here serves. Written from the app's calls.
 */
package com.google.android.ump;

public interface ConsentInformation {

    boolean canRequestAds();
}
