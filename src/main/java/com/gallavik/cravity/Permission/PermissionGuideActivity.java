/*
 * Loads the permission guide URL from GeneralHelper into the page's web view; doAgree, the agree
 * button's handler, records the agreement and returns RESULT_OK to the caller before closing.
 */
package com.gallavik.cravity.Permission;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.R;

// Shows the permission guide page that MainActivity chose; agreeing saves it and closes.
public class PermissionGuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_guide);

        WebView webView = findViewById(R.id.permission_webview);
        webView.loadUrl(GeneralHelper.getInstance(this).getPermissionGuideUrl());
    }

    public void doAgree(View view) {
        // Storing 1 happens before setResult and finish, so the saved flag is already in place
        // when the caller receives RESULT_OK.
        GeneralHelper.getInstance(this).setAgreeLocalPermissionGuide(1);
        setResult(RESULT_OK);
        finish();
    }
}
