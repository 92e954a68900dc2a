/*
 * Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads), which no registry here serves.
 * Written from the app's calls: the banner size constant the app sets on its AdViews.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** Full width, height chosen by the device. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
