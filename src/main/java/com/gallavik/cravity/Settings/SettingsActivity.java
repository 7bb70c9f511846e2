package com.gallavik.cravity.Settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.R;

// The app version, the open-source list and the permission guide pages, and the factory firmware
// initialisation when the server allows it.
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.settings_version_textview)).setText(getString(R.string.kSTRING_SETTINGS_VERSION, version));
        showFirmwareInitButton(R.id.settings_init_button);
    }

    public void doOpenSource(View view) {
        ((WebView) findViewById(R.id.settings_webview)).loadUrl(GeneralHelper.getInstance(this).getOpenSourceListUrl());
    }

    public void doPermissionGuide(View view) {
        ((WebView) findViewById(R.id.settings_webview)).loadUrl(GeneralHelper.getInstance(this).getPermissionGuideUrl());
    }
}
