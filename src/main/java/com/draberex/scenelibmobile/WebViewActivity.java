/*
 * Shows a WebView that loads the address held by InitData. The window title is also taken from
 * InitData.
 */
package com.draberex.scenelibmobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(InitData.getInstance().getStatTitle());
        // The WebView is built in code, not from a layout, and becomes the whole content view.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(InitData.getInstance().getStatUrl());
    }
}
