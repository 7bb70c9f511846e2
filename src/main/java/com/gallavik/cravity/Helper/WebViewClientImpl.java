package com.gallavik.cravity.Helper;

import android.app.Activity;
import android.webkit.WebViewClient;

// Keeps the pages' links inside the app's web view.
public class WebViewClientImpl extends WebViewClient {
    public WebViewClientImpl(Activity activity) {
    }
}
