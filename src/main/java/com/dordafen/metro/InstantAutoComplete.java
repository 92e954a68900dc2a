/*
 * A station-picking text field tagged "from", or anything else meaning "to". It shows station
 * suggestions as soon as it is touched, even when empty, and shows a clear icon while focused. It
 * reports the user's choices over EventBus as MessageEvent strings. Picking a station writes the
 * static MyApplication.fromStationId or toStationId and posts "setFrom.<id>" or "setTo.<id>"
 * followed by "route". Clearing resets that ID and posts reset and cancel messages. The right-hand
 * compound drawable doubles as shared state: the focus listener adds it, and the touch listener
 * reads its presence to tell a focused field from an unfocused one. The view tag must be set,
 * since getTag().toString() is called on focus and touch.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {
    /**
     * Called once from the constructor. It installs the adapter and the touch, focus and
     * item-click listeners.
     */
    private void setUp(){
        app = (MyApplication) getContext().getApplicationContext();
        StationAdapter stationAdapter = new StationAdapter(getContext(), R.layout.autocomplete_item);
        setAdapter(stationAdapter);
        setCursorVisible(false);
        // The suggestion list spans the full width instead of the field's own width.
        setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setOnTouchListener
                (new View.OnTouchListener() {
                    private void filterFromTouch() {
                        showDropDown();
                        performFiltering(getText(), KeyEvent.KEYCODE_UNKNOWN);
                    }

                    private void filterFromTap() {
                        showDropDown();
                        performFiltering(getText(), KeyEvent.KEYCODE_UNKNOWN);
                    }

                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Index 2 is the right-hand drawable. It exists only while the field
                            // has focus, so null means this touch is what focuses the field.
                            if(getCompoundDrawables()[2] == null){
                                requestFocus();
                                // The delay lets focus and the keyboard settle before the list is
                                // shown; filtering at once lists every station, even for empty
                                // text.
                                new Handler().postDelayed(this::filterFromTouch, 200);
                            } else {
                                // Touch on the clear button: hide the keyboard if the textbox is empty, otherwise clear it
                                if (event.getRawX() >= (getRight() - getCompoundDrawables()[2].getBounds().width())) {
                                    // A touch counts as hitting the icon when its raw screen x
                                    // lies within the icon's width of the view's right edge. For
                                    // example, with getRight() at 1080 and an icon 72 px wide, x
                                    // from 1008 upward counts.
                                    if (getText().length() == 0) {
                                        dismissDropDown();
                                        clearFocus();
                                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                        return true;
                                    }
                                    // Clearing with text present posts "resetRoute" first. It then
                                    // empties the text and ID, posts "setFrom.0" or "setTo.0", and
                                    // ends with "softCancelRoute".
                                    EventBus.getDefault().post(new MessageEvent("resetRoute"));
                                    setText("");
                                    if (getTag().toString().equals("from")) {
                                        MyApplication.fromStationId = "";
                                        EventBus.getDefault().post(new MessageEvent("setFrom.0"));
                                    } else {
                                        MyApplication.toStationId = "";
                                        EventBus.getDefault().post(new MessageEvent("setTo.0"));
                                    }
                                    EventBus.getDefault().post(new MessageEvent("softCancelRoute"));
                                    return true;
                                }
                                // A touch on the focused field away from the icon re-filters on
                                // the current text after the same 200 ms delay.
                                requestFocus();
                                new Handler().postDelayed(this::filterFromTap, 200);
                            }
                        }
                        // Returning false lets the default touch handling, such as cursor
                        // placement and focus, run as well.
                        return false;
                    }
                });
        this.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Any tag other than "from" is treated as the destination field, here and in the
                // other listeners.
                if (hasFocus) {
                    if(getTag().toString().equals("from")){
                        EventBus.getDefault().post(new MessageEvent("hideMarkFrom"));
                    }else{
                        EventBus.getDefault().post(new MessageEvent("hideMarkTo"));
                    }
                    // Adding the cancel icon is what switches the touch listener to its
                    // clear-button branch.
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cancel_24dp, 0);
                    InputMethodManager imm = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(InstantAutoComplete.this, InputMethodManager.SHOW_IMPLICIT);
                }
                else{
                    // Removing the icon on focus loss makes the next touch take the
                    // focus-and-show-list branch again.
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if(getTag().toString().equals("from")){
                        EventBus.getDefault().post(new MessageEvent("showMarkFrom"));
                    }else{
                        EventBus.getDefault().post(new MessageEvent("showMarkTo"));
                    }
                }
            }
        });


        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parentView, View v, int position, long id) {
                JSONObject jsonobject;
                // Adapter items are JSONObjects carrying a "station_id" string.
                jsonobject = (JSONObject) parentView.getItemAtPosition(position);
                String myMessage = "";
                // This compares the tag object itself with "from", unlike the toString()
                // comparisons elsewhere, so it matches only when the tag is a String.
                if (getTag().equals("from")){
                    try {
                        // If "station_id" is missing, the exception is only printed. The static ID
                        // keeps its previous value, and the message below is built from that old
                        // value.
                        MyApplication.fromStationId = jsonobject.getString("station_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    myMessage = "setFrom."+MyApplication.fromStationId;
                } else {

                    try {
                        MyApplication.toStationId = jsonobject.getString("station_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    myMessage = "setTo."+MyApplication.toStationId;
                }
                EventBus.getDefault().post(new MessageEvent(myMessage));
                // "route" is posted after the set message, so the two arrive in that order.
                EventBus.getDefault().post(new MessageEvent("route"));
            }
        });
    }

    /**
     * Returning true lets filtering run at any text length, including zero characters. This is
     * what allows an empty field to show suggestions.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    /**
     * Assigned in setUp from the application context. This requires the app's Application class to
     * be MyApplication.
     */
    public MyApplication app;
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

}
