/*
 * Builds a discovery and settings screen: an image pager fed from the "img_info" list in
 * MyApplication.metroData, an optional promotion card for the current city, and buttons that open
 * info screens, dialogs, store pages, email and sharing. initViews binds every view and listener
 * and sets viewCreated; refreshContent calls it only when that flag is false, then reapplies the
 * purchase-dependent visibility and reloads the image list. The static imageInfo array is shared
 * by the fragment, its pager adapter and each ImageFragment, and is re-sorted by "pos" after each
 * reload. Between onStart and onStop the fragment is registered on EventBus and refreshes when a
 * "removeadspurchased" event arrives.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragment extends Fragment  {

    private View rootView;
    /**
     * Shared image list; it starts empty, so the pager reports zero pages until a reload fills it.
     * ImagePagerAdapter sizes itself from it and ImageFragment indexes into it.
     */
    static JSONArray imageInfo = new JSONArray();
    private ImagePagerAdapter pagerAdapter;
    private ViewPager viewPager;

    View discoverMoreView;
    /**
     * Set only when a "discovermore" entry matches the current city; it combines with the purchase
     * flag to decide whether the promotion card is shown.
     */
    boolean hasDiscoverMore = false;
    /**
     * Set by initViews and cleared by onStop, so the next refreshContent after a restart binds the
     * views again.
     */
    boolean viewCreated = false;

    PopupWindow popupWindow = null;
    View anchorView = null;

    LinearLayout mapsLayout;
    LinearLayout purchaseLayout;
    LinearLayout disclaimerLayout;

    public MyApplication app;
    static String logTag = "info";

    /**
     * Written by initViews and every ImageFragment, since all of them size views from the current
     * display width.
     */
    static int screenWidth;
    static Double scale;

    /**
     * Returns a formatted string containing information about the app and the cellphone
     * @param context the activity that is shown
     * @return Information about the app and the user's cellphone
     */
    public static String buildDeviceInfo(Activity context) {
        String buildVersion = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            buildVersion += "\n APP Package Name: " + context.getPackageName();
            buildVersion += "\n APP Version Name: " + pinfo.versionName;
            buildVersion += "\n APP Version Code: " + pinfo.versionCode;
            buildVersion += "\n";
        } catch (PackageManager.NameNotFoundException e) {

        }
        // If the package lookup throws, the app lines are left out and the report starts with
        // these device lines.
        buildVersion += "\n OS API Level: " + Build.VERSION.SDK + " (" + Build.VERSION.RELEASE + ")";
        buildVersion += "\n Device: " + Build.DEVICE;
        buildVersion += "\n Model: " + Build.MODEL + " (" + Build.PRODUCT + ")";
        buildVersion += "\n Manufacturer: " + Build.MANUFACTURER;

        buildVersion += "\n screenWidth: " + context.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        buildVersion += "\n screenHeigth: " + context.getWindow().getWindowManager().getDefaultDisplay().getHeight();

        return buildVersion;
    }

    /**
     * Copies the objects into a list, sorts them by ascending integer "pos" and returns a new
     * array; the input is left in its order. For pos values 3, 1, 2 the result holds the objects
     * in the order 1, 2, 3. An empty input gives an empty array.
     */
    public static JSONArray sortByPos(JSONArray array) throws JSONException {
        List<JSONObject> jsons = new ArrayList<JSONObject>();

        for(int i=0; i<array.length(); i++) {
            jsons.add(array.getJSONObject(i));
        }

        if(jsons.size() > 0) {
            Collections.sort( jsons, new Comparator<JSONObject>() {

                public int compareByPos(JSONObject a, JSONObject b) {
                    try {
                        int valA = a.getInt("pos");
                        int valB = b.getInt("pos");
                        // An object without a readable "pos" compares equal to everything, and
                        // because Collections.sort is stable it stays near its input position
                        // instead of failing the sort.
                        return valA - valB;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }

                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return compareByPos(a, b);
                }
            } );
        }
        return new JSONArray(jsons);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for the listeners and for onStart; onCreateView runs before onStart, so app is set
        // when onStart uses it.
        app = (MyApplication)getContext().getApplicationContext();

        rootView = inflater.inflate(R.layout.fragment_discover, container, false);

        return rootView;
    }

    /**
     * Requires getView() to be non-null, because every lookup below goes through rootView. Binds
     * all listeners, sets up the pager and sets visibility from the purchase flag, the disclaimer
     * flag and the offline-map state.
     */
    public void initViews() {
        viewCreated = true;
        rootView = getView();

        ImageView iconImage = (ImageView)rootView.findViewById(R.id.discovermore_image);
        ImageView screen1 = (ImageView)rootView.findViewById(R.id.discovermore_screen1);
        ImageView screen2 = (ImageView)rootView.findViewById(R.id.discovermore_screen2);
        ImageView screen3 = (ImageView)rootView.findViewById(R.id.discovermore_screen3);
        discoverMoreView = rootView.findViewById(R.id.discover_more);
        LinearLayout downloadButton = (LinearLayout)rootView.findViewById(R.id.discover_more_download);
        TextView titleView = (TextView)rootView.findViewById(R.id.discovermore_title);
        TextView descrView = (TextView)rootView.findViewById(R.id.discovermore_text);
        Button downloadText = (Button)rootView.findViewById(R.id.discovermore_download);
        try {
            JSONArray discovermoreArray = MyApplication.metroData.getJSONArray("discovermore");
            // Scans every promotion entry; only entries whose "url_android" contains "." plus the
            // city id fill the card, and if several match, the last one's texts, images and click
            // target win.
            for(int i=0; i<discovermoreArray.length(); i++) {
                JSONObject discoverClient = discovermoreArray.getJSONObject(i);
                String client = discoverClient.getString("url_android");
                Log.e(logTag, "." + MyApplication.cityId + " / " + client);
                if(!client.contains("." + MyApplication.cityId)) {
                    continue;
                }
                Log.e(logTag, client);
                titleView.setText(app.getLocalized(discoverClient, "title"));
                descrView.setText(app.getLocalized(discoverClient, "text"));
                downloadText.setText(app.getLocalized(discoverClient, "txt2"));
                Picasso.get().load("https://cdn.example/uploads/i/i/" + discoverClient.getString("img_ipad")).into(iconImage);
                Picasso.get().load("https://cdn.example/uploads/i/i/" + discoverClient.getString("img1")).into(screen1);
                Picasso.get().load("https://cdn.example/uploads/i/i/" + discoverClient.getString("img2")).into(screen2);
                Picasso.get().load("https://cdn.example/uploads/i/i/" + discoverClient.getString("img3")).into(screen3);
                // Takes the text after the first "=" of the store link, up to any second "=", as
                // the package id opened by the button.
                final String appId = discoverClient.getString("url_android").split("=")[1];
                downloadText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            // Tries the store app first and falls back to the web store page when
                            // no activity handles the market scheme.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
                        }
                    }
                });
                // This becomes only a provisional show; the visibility set after the purchase
                // check below overrides it.
                discoverMoreView.setVisibility(View.VISIBLE);
                hasDiscoverMore = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        disclaimerLayout = (LinearLayout)rootView.findViewById(R.id.disclaimer_top_container);
        Button disclaimerButton = (Button)rootView.findViewById(R.id.disclaimer_button);
        disclaimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent infoIntent = new Intent(getContext(),MainInfoText.class);
                infoIntent.putExtra("type", "disclaimer");
                getContext().startActivity(infoIntent);

            }
        });

        boolean disclaimerEnabled = false;
        // Defaults to hidden when the key is missing or is not a boolean.
        if(MyApplication.metroData.has("disclaimer")) {
            try {
                disclaimerEnabled = MyApplication.metroData.getBoolean("disclaimer");
            } catch (JSONException e) {
            }
        }
        disclaimerLayout.setVisibility((disclaimerEnabled) ? View.VISIBLE : View.GONE);

        purchaseLayout = (LinearLayout)rootView.findViewById(R.id.removeads_top_container);
        Button removeadsButton = (Button)rootView.findViewById(R.id.removeads_button);
        removeadsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainIntroActivity) getActivity()).purchaseRemoveAds();
            }
        });

        // Shared by the remove-ads row and the promotion card: buying removal hides both.
        boolean removeAdsPurchased = app.prefs.getBoolean("removeadspurchased", false);

        purchaseLayout.setVisibility(removeAdsPurchased ? View.GONE : View.VISIBLE);

        // Shown only when nothing was purchased and a matching promotion entry exists; for
        // purchased = false and hasDiscoverMore = true the expression gives VISIBLE, in every
        // other case GONE.
        discoverMoreView.setVisibility(!(removeAdsPurchased || !hasDiscoverMore) ? View.VISIBLE : View.GONE);

        mapsLayout = (LinearLayout)rootView.findViewById(R.id.maps_top_container);
        Button mapsButton = (Button)rootView.findViewById(R.id.maps_button);
        mapsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buyers get the four map events posted at once; everyone else first sees a
                // warning dialog, and only the positive button posts the same four events in the
                // same order.
                if(MyApplication.prefs.getBoolean("removeadspurchased", false)) {
                    EventBus.getDefault().post(new MessageEvent("showMap"));
                    EventBus.getDefault().post(new MessageEvent("showMapOffline"));
                    EventBus.getDefault().post(new MessageEvent("offline-show"));
                    EventBus.getDefault().post(new MessageEvent("offline-watch"));
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    EventBus.getDefault().post(new MessageEvent("showMap"));
                                    EventBus.getDefault().post(new MessageEvent("showMapOffline"));
                                    EventBus.getDefault().post(new MessageEvent("offline-show"));
                                    EventBus.getDefault().post(new MessageEvent("offline-watch"));
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builderBack = new AlertDialog.Builder(getContext());
                    builderBack.setMessage(getText(R.string.discover_maps_warning));
                    builderBack.setPositiveButton(getString(R.string.menu_yes), dialogClickListener);
                    builderBack.setNegativeButton(getText(R.string.global_no), dialogClickListener);
                    builderBack.show();
                }
            }
        });

        // The map download row is hidden once the application reports an offline map.
        mapsLayout.setVisibility(app.hasOfflineMap() ? View.GONE : View.VISIBLE);

        Button fareButton = (Button)rootView.findViewById(R.id.fares_button);
        fareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent infoIntent = new Intent(getContext(),MainInfoText.class);
                infoIntent.putExtra("type", "fare");
                getContext().startActivity(infoIntent);
            }
        });

        Button ticketsButton = (Button)rootView.findViewById(R.id.ticketing_button);
        ticketsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent infoIntent = new Intent(getContext(),MainInfoText.class);
                infoIntent.putExtra("type", "ticketing");
                getContext().startActivity(infoIntent);
            }
        });

        Button linesButton = (Button)rootView.findViewById(R.id.lines_button);
        linesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent infoIntent = new Intent(getContext(),MainInfoText.class);
                infoIntent.putExtra("type", "lines");
                getContext().startActivity(infoIntent);
            }
        });

        Button languageButton = (Button)rootView.findViewById(R.id.about_button);
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LanguageDialogFragment languageDialogFragment = new LanguageDialogFragment();
                languageDialogFragment.show(getChildFragmentManager(), "tag");
            }
        });
        languageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press forces a metro data reload, whereas the regular click opens the
                // language dialog.
                app.loadMetroData(true);
                Toast.makeText(getActivity(), "...", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        Button themesButton = (Button)rootView.findViewById(R.id.themes_button);
        themesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ThemeDialogFragment themeDialogFragment = new ThemeDialogFragment();
                themeDialogFragment.show(getChildFragmentManager(), "tag");
            }
        });

        Button moreButton = (Button)rootView.findViewById(R.id.discover_more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    Intent goToNextActivity = new Intent(getContext(), DiscovermoreActivity.class);
                    getContext().startActivity(goToNextActivity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        Button emailButton = (Button)rootView.findViewById(R.id.email_button);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String buildVersion = DiscoverFragment.buildDeviceInfo(getActivity());

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","support@app.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                // Leading blank lines leave room for the user's message above the marker and
                // device report.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n*** DO NOT DELETE ***\n\n" + buildVersion);


                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        Button rateButton = (Button)rootView.findViewById(R.id.rate_button);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                RateDialogFragment.launchRater(getContext(), getChildFragmentManager());
            }
        });

        Button restoreButton = (Button)rootView.findViewById(R.id.restore_button);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.restoreHelper.restore(getActivity(), error -> {
                });
            }
        });

        // The restore row disappears when the helper reports restore unavailable; the restore
        // callback ignores its error result.
        if(!app.restoreHelper.isAvailable()) {
            rootView.findViewById(R.id.restore_top_container).setVisibility(View.GONE);
        }

        Button privacyPolicyButton = (Button)rootView.findViewById(R.id.privacy_policy_button);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openPrivacyPolicy();
            }
        });


        Button shareButton = (Button)rootView.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // Shares the store page of the per-city package, built from the package prefix and
                // MyApplication.cityId.
                String shareMessage = "http://play.google.com/store/apps/details?id=com.dordafen.metro." + MyApplication.cityId;
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.choose_one)));
            }
        });

        Double height = 500.0;

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Pager height keeps a fixed ratio to screen width: a 1332 px wide screen gives scale 2.0
        // and a height of 1000 px.
        scale = screenWidth/666.0d;
        height = height*scale;

        try {
            // Reloads when there is no data or it lacks "metro", so the "img_info" lookup below
            // has data to read.
            if(MyApplication.metroData == null || !MyApplication.metroData.has("metro")) {
                app.loadMetroData(false);
            }
            if(MyApplication.metroData.has("img_info")) {
                imageInfo = MyApplication.metroData.getJSONArray("img_info");
            }
            // Sorting here keeps page indexes in the same order ImageFragment uses when it
            // re-sorts on its own.
            imageInfo = sortByPos(imageInfo);
            pagerAdapter = new ImagePagerAdapter(getChildFragmentManager());
            viewPager = (ViewPager)rootView.findViewById(R.id.pager);
            viewPager.setAdapter(pagerAdapter);
            // Keeps three pages on each side alive; the feature flag raises it to 30, and any
            // exception from the flag leaves it at 3.
            viewPager.setOffscreenPageLimit(3);
            try {
                if(FeatureFlags.preloadAllPages.get()) viewPager.setOffscreenPageLimit(30);
            } catch (Exception e) {
            }
            // Width is the full screen width and height the scaled value computed above.
            viewPager.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, height.intValue()));
            UnderlinePageIndicator indicator = (UnderlinePageIndicator)rootView.findViewById(R.id.indicator);
            indicator.setFades(false);
            indicator.setViewPager(viewPager);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void resetContent() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration pairs with the unregister in onStop, so events are only delivered while the
        // fragment is started.
        EventBus.getDefault().register(this);

        try {
            if(MyApplication.metroData == null || !MyApplication.metroData.has("metro")) {
                app.loadMetroData(false);
            }
            if(MyApplication.metroData.has("img_info")) {
                imageInfo = MyApplication.metroData.getJSONArray("img_info");
            }
            // Runs even when "img_info" is absent, re-sorting the previous list.
            imageInfo = sortByPos(imageInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * When views are already bound, skips initViews and only reapplies purchase and offline-map
     * visibility, reloads and sorts the image list, and tells the pager its data changed.
     */
    public void refreshContent() {
        if(!viewCreated) {
            initViews();
        }

        boolean removeAdsPurchased = app.prefs.getBoolean("removeadspurchased", false);


        // Repeats the initViews rules so a purchase made after binding hides the remove-ads row
        // and promotion card.
        purchaseLayout.setVisibility(removeAdsPurchased ? View.GONE : View.VISIBLE);

        discoverMoreView.setVisibility(!(removeAdsPurchased || !hasDiscoverMore) ? View.VISIBLE : View.GONE);

        mapsLayout.setVisibility(app.hasOfflineMap() ? View.GONE : View.VISIBLE);

        try {
            if(MyApplication.metroData.has("img_info")) {
                imageInfo = MyApplication.metroData.getJSONArray("img_info");
            }
            imageInfo = sortByPos(imageInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Makes the pager read getCount again from the reloaded shared list.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Page count follows the shared imageInfo, and each page only receives its index; the image
     * data is read when the page builds its view.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imageInfo.length();
        }

        @Override
        public Fragment getItem(int i) {
            // Creates a fresh fragment holding only the index, which the state adapter can
            // recreate from its arguments.
            return ImageFragment.newInstance(i);
        }
    }

    /**
     * One pager page that shows the image at its index in the sorted shared list, sized to the
     * same width-scaled height as the pager.
     */
    public static class ImageFragment extends Fragment {
        public static ImageFragment newInstance(int i) {
            ImageFragment myFragment = new ImageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", i);
            myFragment.setArguments(args);

            return myFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_slide, container, false);

            ImageView slideImage = (ImageView)rootView.findViewById(R.id.slideImage);
            // The index stored by newInstance; it must stay within the current image list or the
            // lookup below throws and the image is left empty.
            int i = getArguments().getInt("section_number");

            try {
                // same order as the pager, which uses the list sorted by "pos"
                imageInfo = sortByPos(MyApplication.metroData.getJSONArray("img_info"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Recomputed here because a page can be built before initViews has set the shared
            // width and scale.
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            scale = screenWidth/666.0d;
            Double heightFull = 500.0;
            heightFull = heightFull*scale;

            try {
                // On a missing entry or "img" field, the exception is printed and the view is
                // returned without an image.
                JSONObject pic = imageInfo.getJSONObject(i);
                slideImage.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, heightFull.intValue()));
                Picasso.get().load("https://cdn.example/uploads/i/i/" + pic.getString("img")).into(slideImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rootView;
        }
    }

    void openPrivacyPolicy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://publisher.example/privacypolicy")));
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Clearing the flag makes the next refreshContent rebuild all listeners and the pager.
        viewCreated = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        // Other event names are ignored; a purchase event re-applies visibility and reloads the
        // images on the main thread.
        if(event.eventName.equals("removeadspurchased")) {
            refreshContent();
        }
    }
}
