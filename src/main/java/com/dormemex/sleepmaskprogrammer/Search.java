package com.dormemex.sleepmaskprogrammer;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the away-time search that Main stored as "searchString".
 */
public class Search extends Activity {

    /**
     * Only set in onCreate; the page is loaded once per creation of this screen.
     */
    WebView searchWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchWebView = (WebView) findViewById(R.id.searchWebView);
        // Keeps the page and its links in this view instead of handing them to a browser.
        searchWebView.setWebViewClient(new WebViewClient());
        // The address comes only from preferences, not from the intent, so Main has to store it
        // before starting this screen.
        searchWebView.loadUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("searchString", ""));
    }
}
