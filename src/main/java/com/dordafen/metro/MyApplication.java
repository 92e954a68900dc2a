package com.dordafen.metro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.dordafen.billing.RemoveAdsBilling;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds the city data from the asset metro.json, the preferences, the route state and the
 * current location for every screen, and localizes the data's texts by the chosen language.
 */
public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    /**
     * Set in onCreate, so it is null before the application starts.
     */
    private static MyApplication instance;

    // city data (root of metro.json) and the scheme size read from it
    public static JSONObject metroData;
    public static int mapWidth;
    public static int mapHeight;
    public static String cityId = "";
    public String cityCode = "";
    // 0 until the radar takes the first named station
    public static double defaultLat = 0;
    public static double defaultLon = 0;

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    // route favourites (pref "favs") and favourite stations (pref "favStations")
    public static JSONObject favorites;
    public static JSONObject favoriteStations;

    // route state: the ids of both ends, their station rows, the routes found and the one shown
    public static ArrayList<RouteData> routes = new ArrayList<>();
    public static int selectedRoute = -1;
    public static String fromStationId = "";
    public static String toStationId = "";
    public static JSONObject fromStation;
    public static JSONObject toStation;

    public Location lastLocation;

    // ads: empty unit ids make the callers use their defaults
    public static String bannerAdUnitId = "";
    public static String rewardedAdUnitId = "";
    public static boolean offlineAdLoaded = false;
    public static ConsentInformation consentManager;

    public RestoreHelper restoreHelper;
    private boolean active = true;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // A single shared editor is used, and every write through it commits at once.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        try {
            // A missing or unreadable stored value starts an empty set of favourites.
            favorites = new JSONObject(prefs.getString("favs", "{}"));
        } catch (JSONException e) {
            favorites = new JSONObject();
        }
        try {
            favoriteStations = new JSONObject(prefs.getString("favStations", "{}"));
        } catch (JSONException e) {
            favoriteStations = new JSONObject();
        }

        // The route state starts over here, with no ends set and no route selected (-1).
        routes = new ArrayList<>();
        selectedRoute = -1;
        fromStationId = "";
        toStationId = "";
        fromStation = null;
        toStation = null;
        offlineAdLoaded = false;

        // The application's own resources get the stored language before any activity starts.
        applyLocale(getResources());
        AppCompatDelegate.setDefaultNightMode(nightMode(prefs.getString("theme", "0")));

        // every Picasso load goes through resolveUrl
        Picasso picasso = new Picasso.Builder(this).requestTransformer(new Picasso.RequestTransformer() {
            @Override
            public Request transformRequest(Request request) {
                // Requests for resource ids carry no uri and are passed through unchanged.
                if (request.uri == null) {
                    return request;
                }
                String url = request.uri.toString();
                String resolved = resolveUrl(url);
                // The original request is kept when the url is not rewritten.
                if (resolved.equals(url)) {
                    return request;
                }
                return request.buildUpon().setUri(Uri.parse(resolved)).build();
            }
        }).build();
        try {
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException e) {
            // set by an earlier start in this process; it resolves through the same resolveUrl
        }

        consentManager = UserMessagingPlatform.getConsentInformation(this);
        restoreHelper = new RestoreHelper();

        // metroData is cleared so the read below is not skipped by the loaded-data check.
        metroData = null;
        loadMetroData(false);
    }

    /**
     * Turns "https://host/path" (or http) into "&lt;metro.server&gt;/host/path" when the system
     * property metro.server is set; otherwise returns the url unchanged.
     */
    public static String resolveUrl(String url) {
        String server = System.getProperty("metro.server");
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        if (url.startsWith("https://")) {
            return server + "/" + url.substring("https://".length());
        }
        if (url.startsWith("http://")) {
            return server + "/" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * Reads metro.json from the assets when no data is loaded or when forced; a forced load then
     * posts "reloadMap" so the scheme is drawn again.
     */
    public void loadMetroData(boolean force) {
        // Data without a "metro" key counts as not loaded and is read again.
        if (!force && metroData != null && metroData.has("metro")) {
            return;
        }
        try {
            InputStream in = getAssets().open("metro.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONObject data = new JSONObject(out.toString("UTF-8"));
            // The scheme size comes from the first entry of metro.metro.
            JSONObject scheme = data.getJSONObject("metro").getJSONArray("metro").getJSONObject(0);
            mapWidth = scheme.getInt("width");
            mapHeight = scheme.getInt("height");
            cityId = data.getString("city");
            cityCode = cityId;
            // metroData is replaced only after the city has been read, so a failed read keeps the
            // data already loaded.
            metroData = data;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "loadMetroData", e);
        }
        // "reloadMap" is posted on every forced load, including one whose read failed.
        if (force) {
            EventBus.getDefault().post(new MessageEvent("reloadMap"));
        }
    }

    /** The stored language code, or the device's language when none is stored. */
    String getLanguage() {
        String code = prefs.getString("lang", "");
        return code.length() > 0 ? code : Locale.getDefault().getLanguage();
    }

    Locale getLocale() {
        String code = prefs.getString("lang", "");
        if (code.length() == 0) {
            return Locale.getDefault();
        }
        // "pt_BR" and "pt-BR" both give Locale("pt", "BR"), and "de" gives Locale("de"). Parts
        // after the second are ignored.
        String[] parts = code.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    void applyLocale(Resources resources) {
        Locale locale = getLocale();
        // This also sets the default for String.format calls without a locale, such as the one in
        // FavoritesAdapter.
        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The value of "&lt;key&gt;_&lt;lang&gt;" for the current two-letter language when present and
     * non-empty, else the value of "&lt;key&gt;" (the local language).
     */
    public String getLocalized(JSONObject obj, String key) {
        // optString gives "" for a missing key. With key "station_name" in German,
        // "station_name_de" is tried first.
        String value = obj.optString(key + "_" + getLocale().getLanguage());
        if (value.length() > 0) {
            return value;
        }
        // Returns "" when neither key exists.
        return obj.optString(key);
    }

    public boolean isEnglish() {
        return "en".equals(getLocale().getLanguage());
    }

    /** The English name shown under the local one, empty in English or when there is none. */
    public String stationNameAlt(JSONObject obj, String key) {
        String name = obj.optString(key + "_en");
        if (isEnglish() || name.length() == 0) {
            return "";
        }
        // "/|" becomes "/" and any other "|" becomes a space. For example, "A|B/|C" gives "A B/C".
        return name.replace("/|", "/").replace("|", " ");
    }

    /** Sets the badge to the line's mark on its line colour. */
    public void applyLineStyle(String lineId, TextView badge) {
        try {
            JSONObject line = metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(lineId);
            badge.setText(line.getString("line_mark"));
            ((GradientDrawable) badge.getBackground().mutate()).setColor(Color.parseColor("#" + line.getString("line_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String formatDistance(double metres) {
        // Math.round can reach the next unit: 999.6 gives "1000 m", while 1500 gives "1.5 km". The
        // decimal mark follows the default locale.
        if (metres < 1000) {
            return String.format(Locale.getDefault(), "%d m", Math.round(metres));
        }
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no network at all.
        return network != null && network.isConnected();
    }

    public boolean hasOfflineMap() {
        // File.length() is 0 for a missing file, so a missing or empty file means there is no
        // offline map.
        return new File(getFilesDir(), "offline.map").length() > 0;
    }

    /** Stores the language and applies it to the application's resources. */
    public void setLanguage(String code) {
        // commit() writes synchronously, so the language is stored before callers recreate their
        // screens.
        prefsEditor.putString("lang", code).commit();
        applyLocale(getResources());
    }

    /** Stores the theme ("0" follow system, "1" light, "2" dark) and applies it. */
    public void applyTheme(String value) {
        prefsEditor.putString("theme", value).commit();
        AppCompatDelegate.setDefaultNightMode(nightMode(value));
    }

    int nightMode(String value) {
        if ("1".equals(value)) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        if ("2".equals(value)) {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    public void logEvent(String name) {
        Log.i(TAG, "event: " + name);
    }

    /** Hides the keyboard before the routes are searched. */
    public void prepareRouteSearch(Activity activity) {
        // With nothing focused, the decor view supplies the window token.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Stores the remove-ads purchase and tells the screens to hide their ads. */
    void removeAdsPurchased() {
        // The flag is committed before the event, so subscribers that read the preference already
        // see true.
        prefsEditor.putBoolean("removeadspurchased", true).commit();
        EventBus.getDefault().post(new MessageEvent("removeadspurchased"));
    }

    /** Restores an earlier remove-ads purchase through the store's billing. */
    public class RestoreHelper {
        public void restore(Activity activity, OnError onError) {
            RemoveAdsBilling.restore(new RemoveAdsBilling.Callback() {
                @Override
                public void onResult(boolean paid) {
                    if (paid) {
                        removeAdsPurchased();
                    } else {
                        // onError is called only when the store reports nothing paid.
                        onError.onError("no purchase to restore");
                    }
                }
            });
        }

        public boolean isAvailable() {
            return RemoveAdsBilling.isAvailable();
        }
    }

    public interface OnError {
        void onError(String error);
    }
}
