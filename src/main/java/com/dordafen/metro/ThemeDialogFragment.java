/*
 * A single-choice dialog for picking the app theme. onCreate loads the display titles and the
 * stored values as parallel arrays matched by index, and reads the current value from the "theme"
 * preference. onCreateDialog then preselects the matching row. Choosing a different row saves its
 * value and applies it through MyApplication.applyTheme. It then calls onThemeChanged on the host,
 * which must be a MainIntroActivity. Every click closes the dialog.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ThemeDialogFragment extends DialogFragment {
    public MyApplication app;
    private CharSequence[] items;
    private CharSequence[] themeValues;
    /**
     * The currently selected theme value.
     */
    private String selectedTheme;
    /**
     * Holds -1 when the saved value is not among themeValues. In that case the dialog opens with
     * no row checked.
     */
    private int selectedIndex;
    DialogInterface.OnClickListener themeClickListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Tapping the row that is already selected only dismisses the dialog.
                    if(selectedIndex != which) {
                        selectedIndex = which;
                        selectedTheme = themeValues[selectedIndex].toString();
                        // The value is committed synchronously before the theme is applied and the
                        // host is told.
                        MyApplication.prefsEditor.putString("theme", selectedTheme)
                                .commit();
                        MyApplication app = (MyApplication) getActivity().getApplicationContext();
                        app.applyTheme(selectedTheme);
                        ((MainIntroActivity)getActivity()).onThemeChanged();
                    }
                    dialog.dismiss();
                }
            };


    private int selectedThemeIndex() {
        return indexOfTheme(selectedTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder themeDialogBuilder = new AlertDialog.Builder(getActivity());

        themeDialogBuilder.setTitle(getString(R.string.pref_theme_title));
        // A null button text means no positive button is shown. Choosing a row is the only way to
        // select.
        themeDialogBuilder.setPositiveButton(null, null);
        selectedIndex = selectedThemeIndex();
        themeDialogBuilder.setSingleChoiceItems(items, selectedIndex, themeClickListener);
        return themeDialogBuilder.create();
    }

    /**
     * Scans from the end, so a duplicated value returns its last index. It returns -1 for null
     * input, missing values or no match. For example, with values ["0","1","2"], "1" gives 1.
     */
    public int indexOfTheme(String theme) {
        if (theme != null && themeValues != null) {
            for (int i = themeValues.length - 1; i >= 0; --i) {
                if (themeValues[i].equals(theme))
                    return i;
            }
        }
        return -1;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getActivity().getApplicationContext();
        items = getResources().getStringArray(R.array.pref_themes_titles);
        themeValues = getResources().getStringArray(R.array.pref_themes_values);
        // Falls back to "0" when no theme has been saved.
        selectedTheme = MyApplication.prefs.getString("theme","0");
    }


}
