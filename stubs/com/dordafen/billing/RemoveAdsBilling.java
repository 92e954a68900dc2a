/*
 * Plain stand-in for a store's billing of the remove-ads purchase (no billing library is served here),
 * written from the app's calls. There is no store behind it: purchase and restore answer unpaid
 * (the callback gets false) unless a test has called setPaidForTest(true).
 */
package com.dordafen.billing;

import android.app.Activity;

public final class RemoveAdsBilling {

    /** Gets the answer of a purchase or a restore. */
    public interface Callback {
        void onResult(boolean paid);
    }

    private static boolean paidForTest;

    private RemoveAdsBilling() {
    }

    /** Only a test calls this. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static void purchase(Activity activity, Callback callback) {
        callback.onResult(paidForTest);
    }

    public static void restore(Callback callback) {
        callback.onResult(paidForTest);
    }
}
