/*
 * A callback pair for messages between the app and page JavaScript.
 */
package com.gallavik.cravity.Helper;

public interface CustomJavaScriptListener {
    void callToJavaScript(String data);

    void onCallFromJavaScript(String data);
}
