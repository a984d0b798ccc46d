package com.dalnono.prontoapp.android.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnono.prontoapp.android.R;

/**
 * Shows a web page (extra "webURL", title "webPageName"): the sign-up, password recovery and feedback pages.
 */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        String title = getIntent().getStringExtra("webPageName");
        if (title != null) {
            setTitle(title);
        }
        WebView theView = (WebView) findViewById(R.id.webView);
        // links open in this view
        theView.setWebViewClient(new WebViewClient());
        theView.loadUrl(getIntent().getStringExtra("webURL"));
    }
}
