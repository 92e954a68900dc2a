/*
 * Shows a route input header: title, subtitle and detail text views plus two buttons, "From" and
 * "To", that are built in code and added to the fields container. The public fields stay null
 * until onViewCreated runs, so callers must use setLabels, setSubtitle, showContainer and
 * hideContainer only after that. Subtitle and detail views hide themselves whenever their text is
 * empty.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class RouteInputFragment extends Fragment {

    public LinearLayout fieldsContainer;
    public TextView titleText;
    public TextView subtitleText;
    public TextView detailText;

    public Button fromButton;
    public Button toButton;

    /**
     * Converts density-independent pixels to pixels for the current screen and truncates toward
     * zero: at density 2.0, 36 dp gives 72 px and 1 dp gives 2 px.
     */
    private static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_input, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fieldsContainer = (LinearLayout)view.findViewById(R.id.fields_container);
        titleText = (TextView)view.findViewById(R.id.combineTo);
        subtitleText = (TextView)view.findViewById(R.id.current_input_value);
        detailText = (TextView)view.findViewById(R.id.current_detail_value);
        // Both buttons share one style; only the label and the margin side differ.
        fromButton = new Button(view.getContext());
        fromButton.setText("From");
        // Clearing the transformation keeps the labels in the case they were set in rather than
        // letting a theme rewrite them.
        fromButton.setTransformationMethod(null);
        fromButton.setTypeface(null, Typeface.NORMAL);
        fromButton.setPadding(0, 0, 0, 0);
        fromButton.setBackgroundResource(R.drawable.selection_btn);
        fromButton.setTextColor(Color.parseColor("#FFFFFF"));
        ViewGroup.LayoutParams fromParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(view.getContext(), 36));
        ((LinearLayout.LayoutParams) fromParams).setMargins(0, 0, dpToPx(view.getContext(),1), 0);
        // The one-dp right margin here and the one-dp left margin on the "To" button leave a
        // two-dp gap between the buttons.
        fieldsContainer.addView(fromButton, fromParams);
        toButton = new Button(view.getContext());
        toButton.setText("To");
        toButton.setTransformationMethod(null);
        toButton.setTypeface(null, Typeface.NORMAL);
        toButton.setPadding(0, 0, 0, 0);
        toButton.setBackgroundResource(R.drawable.selection_btn);
        toButton.setTextColor(Color.parseColor("#FFFFFF"));
        ViewGroup.LayoutParams toParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(view.getContext(), 36));
        ((LinearLayout.LayoutParams) toParams).setMargins(dpToPx(view.getContext(),1), 0, 0, 0);
        fieldsContainer.addView(toButton, toParams);
    }

    /**
     * Sets only the title; the subtitle and detail views are shown or hidden by the text they
     * already hold, so set their text first.
     */
    public void setLabels(String title) {
        titleText.setText(title);
        if(subtitleText.getText() != null && subtitleText.getText().length() > 0) {
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }
        if(detailText.getText() != null && detailText.getText().length() > 0) {
            detailText.setVisibility(View.VISIBLE);
        } else {
            detailText.setVisibility(View.GONE);
        }
    }

    /**
     * Passing null or an empty string hides the subtitle; any other text shows it.
     */
    public void setSubtitle(String text) {
        subtitleText.setText(text);
        if(subtitleText.getText() != null && subtitleText.getText().length() > 0) {
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }
    }

    public void showContainer() {
        fieldsContainer.setVisibility(View.VISIBLE);
    }

    public void hideContainer() {
        fieldsContainer.setVisibility(View.GONE);
    }
}
