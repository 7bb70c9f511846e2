/*
 * Exposes callAndroid to page scripts and forwards each call to the listener set by
 * setCustomJavascriptListener.
 */
package com.gallavik.cravity.Helper;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

// The pages' "Android" object: Android.callAndroid("enter-concert") reaches the listener on the
// main thread.
public class AndroidBridge {
    private final WebView mWebView;
    private CustomJavaScriptListener mListener;

    public AndroidBridge(WebView webView, Context context) {
        mWebView = webView;
    }

    public void setCustomJavascriptListener(CustomJavaScriptListener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void callAndroid(final String data) {
        // JavaScript calls arrive on a WebView background thread, and posting moves them to the UI
        // thread. The listener is read there, so a call made before a listener is set is dropped.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onCallFromJavaScript(data);
                }
            }
        });
    }
}
