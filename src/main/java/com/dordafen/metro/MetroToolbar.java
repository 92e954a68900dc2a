/*
 * Runs the origin and destination inputs of the route toolbar and keeps them in step with the rest
 * of the app through the default EventBus. Focusing an input hides its coloured line badge, shows
 * a clear icon, and either refreshes the shared last location or asks once for location
 * permission; losing focus removes the icon and asks for the badge back. The GO key and the swap
 * button both end in a "route" event, which this fragment also receives and uses to drop focus.
 * Station choices arrive as "setFrom.<id>" and "setTo.<id>" events, and the inputs are filled from
 * the shared metro JSON by the static station ids.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroToolbar extends Fragment
{
    /**
     * Shared application object, set in onActivityCreated; it receives lastLocation and supplies
     * localized station names and line styles.
     */
    public MyApplication app;
    View rootView;
    /**
     * Badges for the line of each chosen station; they show only while their input is unfocused
     * and they hold text.
     */
    TextView fromMark;
    TextView toMark;
    InstantAutoComplete fromInput;
    InstantAutoComplete toInput;

    /**
     * Static, so it is shared by both inputs and by every instance of this fragment: location
     * permission is asked for at most once per process, by whichever input gains focus first.
     */
    private static boolean permissionRequested = false;
    @Override
    public void onStart() {
        super.onStart();
        // Registers for onMessageEvent; it is paired with the unregister in onStop, so events arrive
        // only between these two calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.metro_toolbar, container, false);
    }

    /**
     * Posts a "route" event to all subscribers; this fragment's own onMessageEvent also gets it
     * and clears focus and the keyboard.
     */
    public void requestRoute()
    {
        EventBus.getDefault().post(new MessageEvent("route"));
    }

    /**
     * Looks up the views and wires the listeners; onActivityCreated runs before onStart, so the
     * fields are set before the EventBus registration lets onMessageEvent run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView = getView();
        app = ((MyApplication)getContext().getApplicationContext());

        fromInput = rootView.findViewById(R.id.dropdown_from);
        fromInput.setTag("from");
        fromInput.setContentDescription("station_from");
        fromMark = rootView.findViewById(R.id.from_line);
        ((GradientDrawable)fromMark.getBackground()).setColor(Color.RED);

        toMark = rootView.findViewById(R.id.to_line);
        ((GradientDrawable)toMark.getBackground()).setColor(Color.BLUE);

        fromInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // With permission granted, the passive provider's cached fix is stored in
                        // the application; it can be null when no fix is cached.
                        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        app.lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                    else
                    {
                        // Without permission, a request is made only if none was made before; 231
                        // marks a request started from the origin input, while the destination
                        // input uses 232.
                        if (!permissionRequested) {
                            permissionRequested = true;
                            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                            ActivityCompat.requestPermissions(getActivity(), permissions, 231);
                        }
                    }
                    // The badge is hidden while typing; the matching "showMarkFrom" on focus loss
                    // shows it again only if it has text.
                    EventBus.getDefault().post(new MessageEvent("hideMarkFrom"));
                    fromInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_black_48dp, 0);

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(fromInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    fromInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    EventBus.getDefault().post(new MessageEvent("showMarkFrom"));
                }
            }
        });


        fromInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the GO action is consumed; any other action returns false so the default
                // editor handling runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // Clearing focus fires the focus-loss branch above, which removes the clear
                    // icon and posts "showMarkFrom".
                    fromInput.clearFocus();

                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    requestRoute();
                    return true;
                }
                return false;
            }
        });

        toInput = rootView.findViewById(R.id.dropdown_to);
        toInput.setTag("to");

        toInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        app.lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                    else
                    {
                        // Uses the same static flag as the origin input, so if the origin already
                        // asked, no second request is made here.
                        if (!permissionRequested) {
                            permissionRequested = true;
                            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                            ActivityCompat.requestPermissions(getActivity(), permissions, 232);
                        }
                    }
                    EventBus.getDefault().post(new MessageEvent("hideMarkTo"));
                    toInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_black_48dp, 0);

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(toInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    toInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    EventBus.getDefault().post(new MessageEvent("showMarkTo"));
                }
            }
        });
        toInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    toInput.clearFocus();

                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    requestRoute();
                    return true;
                }
                return false;
            }
        });

        swapButton = rootView.findViewById(R.id.button_swap);
        FeatureFlags.value.get();
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the two static station ids, then posts both set events so each input
                // reloads from its new id; with origin "12" and destination "0", the origin is
                // cleared and the destination shows station 12.
                String swap = MyApplication.fromStationId;
                MyApplication.fromStationId = MyApplication.toStationId;
                MyApplication.toStationId = swap;
                EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.fromStationId));
                EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.toStationId));
                // The route request waits 500 ms on a Handler created on the main thread, after
                // both set events have been posted.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestRoute();
                    }
                }, 500);
            }
        });

    }

    /**
     * Found in onActivityCreated and used there only to attach the swap listener.
     */
    ImageButton swapButton;

    /**
     * Delivered on the main thread, as the view calls need; every branch is tested in turn, and
     * the set branches return early when they clear an input.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent msg) {
        // Splits the name at dots: "setFrom.12" gives ["setFrom", "12"], while "setFrom." gives
        // just ["setFrom"] because split drops trailing empty strings.
        String[] params = msg.eventName.split("\\.");
        if (msg.eventName.equals("showFrom")) {
            // A synthetic ACTION_DOWN at (0, 0), with an event time 100 ms after its down time, is
            // dispatched to the input so it reacts as if tapped.
            MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, 0, 0, 0);
            fromInput.dispatchTouchEvent(motionEvent);
        }

        if (msg.eventName.equals("showTo")) {
            MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, 0, 0, 0);
            toInput.dispatchTouchEvent(motionEvent);
        }

        // The keyboard is hidden only for an input that actually had focus; clearing that focus
        // fires its focus listener, which posts the matching show-badge event.
        if (msg.eventName.equals("clearFocus")  || msg.eventName.equals("route")) {
            if (fromInput.isFocused())
            {
                fromInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
            if (toInput.isFocused())
            {
                toInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }

        // Empties both inputs and badges but leaves the static station ids as they are.
        if (msg.eventName.equals("cancelRoute")) {
            fromInput.setText("");
            fromMark.setText("");
            fromMark.setVisibility(View.GONE);
            toInput.setText("");
            toMark.setText("");
            toMark.setVisibility(View.GONE);
        }

        if (msg.eventName.equals("showMarkFrom"))
        {
            // A badge with no text stays hidden, so an empty coloured shape never shows.
            if (fromMark.getText() != null && fromMark.getText().length() > 0)
                fromMark.setVisibility(View.VISIBLE);
            else
                fromMark.setVisibility(View.GONE);
        }

        if (msg.eventName.equals("showMarkTo"))
        {
            if (toMark.getText() != null && toMark.getText().length() > 0)
                toMark.setVisibility(View.VISIBLE);
            else
                toMark.setVisibility(View.GONE);
        }

        if (msg.eventName.equals("hideMarkFrom"))
        {
            fromMark.setVisibility(View.GONE);
        }

        if (msg.eventName.equals("hideMarkTo"))
        {
            toMark.setVisibility(View.GONE);
        }

        if (params[0].equals("setFrom")) {
            try
            {
                // No id, or the id "0", means no origin: the input and badge are cleared and the
                // whole method returns.
                if (params.length == 1 || params[1].equals("0")) {
                    fromInput.setText("");
                    fromMark.setText("");
                    fromMark.setVisibility(View.GONE);
                    return;
                }
                // The station is read by MyApplication.fromStationId, not by params[1]; a missing
                // key throws JSONException, which is printed and leaves the previous text in
                // place.
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(MyApplication.fromStationId);
                fromInput.setText(app.getLocalized(station, "station_name"));
                app.applyLineStyle(station.getString("line_id"), fromMark);
                // The badge is shown only while the input lacks focus, matching the hide in the
                // focus listener.
                if (!fromInput.hasFocus()) fromMark.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (params[0].equals("setTo")) {
            try
            {
                // Same rules as setFrom, applied to the destination input, its badge and
                // toStationId.
                if (params.length == 1 || params[1].equals("0")) {
                    toInput.setText("");
                    toMark.setText("");
                    toMark.setVisibility(View.GONE);
                    return;
                }
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(MyApplication.toStationId);
                toInput.setText(app.getLocalized(station, "station_name"));
                app.applyLineStyle(station.getString("line_id"), toMark);
                if (!toInput.hasFocus()) toMark.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

}
