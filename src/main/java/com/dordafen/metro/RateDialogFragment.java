/*
 * Shows a MaterialDialog asking for a store rating, and keeps its state in the private "APP_RATER"
 * preferences file. Callers use the static launchRater, which writes the "LAUNCHES" and
 * "LAST_PROMPT" entries and then shows a fresh instance through the given FragmentManager. The
 * button callbacks later write "DISABLED" to the same file.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/* 
 * A DialogFragment asking the user to rate the app in the store. The positive and neutral buttons disable
 * further launch counting.
 */
public class RateDialogFragment extends DialogFragment  {

    /**
     * The framework recreates dialog fragments through a public no-argument constructor when
     * restoring state, so this one must stay.
     */
    public RateDialogFragment() {

    }

    /**
     * launchRater and the button callbacks both go through this, so they share one file, and
     * MODE_PRIVATE keeps that file to this app.
     */
    static private SharedPreferences getRaterPrefs(Context context) {
        return context.getSharedPreferences("APP_RATER", Context.MODE_PRIVATE);
    }

    public static void launchRater(Context context, FragmentManager fm) {
        SharedPreferences prefs = getRaterPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        long currentTime = System.currentTimeMillis();
        
        long lastTime = prefs.getLong("LAST_PROMPT", 0);
        // A stored 0 means no prompt time has been written yet.
        if (lastTime == 0) {
            editor.putLong("LAST_PROMPT", currentTime);
        }
        
        // If the dialog is not disabled, increment the launch counter.
        if (!prefs.getBoolean("DISABLED", false)) {
            editor.putInt("LAUNCHES", prefs.getInt("LAUNCHES", 0) + 1);
        }
        
        // Always reset the counters.
        editor.putInt("LAUNCHES", 0).putLong("LAST_PROMPT", System.currentTimeMillis()).commit();

        DialogFragment fragment = new RateDialogFragment();
        // With a null tag the fragment manager cannot find this dialog by tag later.
        fragment.show(fm, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The returned dialog becomes this fragment's dialog. Calling dismiss() in each callback
        // closes it through the fragment, so the fragment manager drops the fragment as well.
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.rater_title)
                .content(R.string.rater_message)
                .positiveText(R.string.rater_positive)
                .negativeText(R.string.rater_negative)
                .neutralText(R.string.rater_neutral)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Without an app store to handle the market URI the store page is not
                        // opened, and "DISABLED" is still written.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        RateDialogFragment.getRaterPrefs(getActivity()).edit().putBoolean("DISABLED", true).commit();
                        dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Declining only closes the dialog and leaves "DISABLED" as it was.
                        dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Writes the same flag as the positive button but does not try to open the
                        // store.
                        RateDialogFragment.getRaterPrefs(getActivity()).edit().putBoolean("DISABLED", true).commit();
                        dismiss();
                    }
                })
                .build();
    }
}
