/*
 * Shows a single-choice dialog of languages, with the names and codes read from two parallel
 * string arrays and the saved "lang" preference marking the checked row. onCreate loads the arrays
 * and the saved code before onCreateDialog uses them. Choosing a different row saves the code,
 * applies it to the application and tells the hosting MainIntroActivity, so the dialog has to be
 * shown from that activity.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class LanguageDialogFragment extends DialogFragment {
    /**
     * Parallel arrays: the name at index i belongs to the code at index i.
     */
    private CharSequence[] languageNames, languageCodes;
    private String selectedCode;
    private int selectedIndex;
    public  MyApplication app;
    public LanguageDialogFragment() {
    }

    private int currentLanguageIndex() {
        return indexOfCode(selectedCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.lang_switch_select_lang));
        builder.setPositiveButton(null, null);
        // indexOfCode returns -1 when the saved code is empty or unknown, which leaves no row
        // checked.
        selectedIndex = currentLanguageIndex();
        builder.setSingleChoiceItems(languageNames, selectedIndex, selectionListener);
        return builder.create();
    }
    DialogInterface.OnClickListener selectionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Tapping the row that is already selected only dismisses the dialog.
            if (selectedIndex != which) {
                selectedIndex = which;
                selectedCode = languageCodes[selectedIndex].toString();
                MyApplication.prefsEditor.putString("lang", selectedCode).commit();
                ((MyApplication)getActivity().getApplicationContext()).setLanguage(selectedCode);
                ((MainIntroActivity)getActivity()).onLanguageChanged();
            }
            dialog.dismiss();
        }
    };


    public int indexOfCode(String code) {
        if (code == null || languageCodes == null) {
            return -1;
        }
        // Because the scan runs from the end, a code that appears twice returns its last index.
        for (int i = languageCodes.length - 1; i >= 0; i--) {
            if (languageCodes[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication)getActivity().getApplicationContext();
        languageNames = getResources().getStringArray(R.array.language_names);
        languageCodes = getResources().getStringArray(R.array.language_codes);
        selectedCode = MyApplication.prefs.getString("lang", "");
    }
}
