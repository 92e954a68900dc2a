package com.dordafen.metro;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of the app's activities: applies the stored language and theme before the views are made
 * and keeps the application, the locale and the language code at hand.
 */
public class BaseActivity extends AppCompatActivity {
    public MyApplication app;
    public Locale locale;
    public String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (MyApplication) getApplicationContext();
        language = app.getLanguage();
        locale = app.getLocale();
        // The locale goes on the resources before super.onCreate, so the views it builds and any
        // recreate() pick up the stored language.
        app.applyLocale(getResources());
        // Any theme value other than "1" or "2", including a missing one, follows the system.
        getDelegate().setLocalNightMode(app.nightMode(MyApplication.prefs.getString("theme", "0")));
        super.onCreate(savedInstanceState);
    }

    /** Wraps an HTML fragment of the city data into a page for a WebView. */
    public String wrapHtml(String html) {
        // This reads the resolved configuration, so "follow system" gets the text colour of the
        // theme in effect.
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The fragment goes in unchanged, so it must already be markup.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{font-family:sans-serif;margin:16px;color:" + (night ? "#EEEEEE" : "#222222") + ";}</style>"
                + "</head><body>" + html + "</body></html>";
    }
}
