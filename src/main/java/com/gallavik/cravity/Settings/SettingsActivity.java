/*
 * Shows the firmware initialisation button through BaseActivity. Each handler loads its URL from
 * GeneralHelper into the same web view, so the last button pressed decides which page is shown.
 */
package com.gallavik.cravity.Settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.R;

// The open-source list and the permission guide pages, and the factory firmware
// initialisation when the server allows it.
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The layout must contain settings_init_button, whose id BaseActivity uses for the
        // initialisation button.
        showFirmwareInitButton(R.id.settings_init_button);
    }

    public void doOpenSource(View view) {
        ((WebView) findViewById(R.id.settings_webview)).loadUrl(GeneralHelper.getInstance(this).getOpenSourceListUrl());
    }

    public void doPermissionGuide(View view) {
        ((WebView) findViewById(R.id.settings_webview)).loadUrl(GeneralHelper.getInstance(this).getPermissionGuideUrl());
    }
}
