/*
 * Shows one information article, chosen by the "type" intent extra, in a WebView. The four types
 * are "lines", "ticketing", "fare" and "disclaimer". Each sets the title, heading and matching top
 * and bottom icons, and picks the body text. The first three read localized text from the
 * "metro_texts" object in MyApplication.metroData, under keys "text1" to "text3". The disclaimer
 * uses a string resource. The body is wrapped as HTML and loaded with the assets folder as its
 * base URL.
 */
package com.dordafen.metro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class MainInfoText extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_text);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Both start empty, so an unknown type shows an empty body and keeps the default title.
        String myString = "";
        String myText = "";
        TextView textView = (TextView) findViewById(R.id.article_title);
        ImageView mTopImageView = (ImageView) findViewById(R.id.top_img);
        ImageView mBottomImageView = (ImageView) findViewById(R.id.bottom_img);
        WebView webView = (WebView) findViewById(R.id.article_body);
        webView.setVisibility(View.VISIBLE);
        try {
            // A missing extra yields null, and the equals call below then throws. The catch leaves
            // the page blank.
            myString = getIntent().getStringExtra("type");
            if(myString.equals("lines")){
                setTitle(getString(R.string.lines));
                textView.setText(getString(R.string.lines));
                mTopImageView.setImageResource(R.drawable.ic_lines_white);
                mBottomImageView.setImageResource(R.drawable.ic_lines_white);
                // getJSONObject throws if "metro_texts" is absent. The catch then keeps myText at
                // its previous value, which is empty here.
                myText = app.getLocalized(MyApplication.metroData.getJSONObject("metro_texts"), "text1");
            }
            if(myString.equals("ticketing")){
                setTitle(getString(R.string.how_buy_on));
                textView.setText(getString(R.string.how_buy_on));
                mTopImageView.setImageResource(R.drawable.ic_token_w);
                mBottomImageView.setImageResource(R.drawable.ic_token_w);
                myText = app.getLocalized(MyApplication.metroData.getJSONObject("metro_texts"), "text2");
            }
            if(myString.equals("fare")){
                setTitle(getString(R.string.fare));
                textView.setText(getString(R.string.fare));
                mTopImageView.setImageResource(R.drawable.ic_fare_white);
                mBottomImageView.setImageResource(R.drawable.ic_fare_white);
                myText = app.getLocalized(MyApplication.metroData.getJSONObject("metro_texts"), "text3");
            }
            if(myString.equals("disclaimer")){
                setTitle(getString(R.string.disclaimer));
                textView.setText(getString(R.string.disclaimer));
                mTopImageView.setImageResource(R.drawable.ic_no_spam);
                mBottomImageView.setImageResource(R.drawable.ic_no_spam);
                myText = getString(R.string.disclaimer_text);
            }
        } catch (Exception e) {
            // show whatever text was resolved before the failure
        }
        final String mimeType = "text/html";
        final String encoding = "UTF-8";
        // wrapHtml turns the plain text into a full HTML page for the WebView.
        String html = wrapHtml(myText);

        webView.setBackgroundColor(Color.TRANSPARENT);
        // The assets base URL lets relative references in the HTML load from the app's assets. The
        // history URL passed is the literal string "null".
        webView.loadDataWithBaseURL("file:///android_asset/", html, mimeType, encoding, "null");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                Intent returnIntent = new Intent();
                // Returns RESULT_OK with no extras.
                setResult(RESULT_OK,returnIntent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
