package com.dordafen.metro;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Runtime permission helpers for the map's location. Requests go through the activity, so the
 * results arrive in the activity's onRequestPermissionsResult.
 */
public abstract class PermissionUtils {
    // The request code the map uses for the location permission.
    static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Requests the permission. With showRationale set, when the system advises explaining first,
     * the rationale dialog is shown instead and its OK button asks again.
     */
    public static void requestPermission(FragmentActivity activity, int requestId, String permission, boolean showRationale) {
        // The system advises against a direct request only after an earlier denial. Otherwise this
        // asks straight away.
        if (showRationale && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The dialog asks again only for fine location, under
            // LOCATION_PERMISSION_REQUEST_CODE, whatever permission and requestId were passed.
            // This path therefore suits only that request.
            PermissionRationaleDialog.newInstance(true).show(activity.getSupportFragmentManager(), "dialog");
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
        }
    }

    /**
     * True when the results of a permission request grant the given permission.
     */
    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        // The first matching entry decides, and a permission absent from the results counts as not
        // granted. grantResults must be at least as long as grantPermissions.
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Tells why the map needs the location. With requestAgain set, OK asks for the location
     * permission again.
     */
    public static class PermissionRationaleDialog extends DialogFragment {
        private static final String ARGUMENT_REQUEST_AGAIN = "requestAgain";

        /**
         * The flag goes in the arguments so it survives the dialog being recreated.
         */
        public static PermissionRationaleDialog newInstance(boolean requestAgain) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARGUMENT_REQUEST_AGAIN, requestAgain);
            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments are present only for dialogs made through newInstance.
            final boolean requestAgain = getArguments().getBoolean(ARGUMENT_REQUEST_AGAIN);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.location_permission_rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (requestAgain) {
                                // The request goes through the activity, so its answer arrives in
                                // the activity's onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        LOCATION_PERMISSION_REQUEST_CODE);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
