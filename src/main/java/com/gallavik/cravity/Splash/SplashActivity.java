/*
 * Builds a centred app-name label in code rather than from a layout. It finishes itself after
 * SPLASH_PERIOD, so the screen beneath it shows again.
 */
package com.gallavik.cravity.Splash;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.R;

// Shows over the main screen while it starts, then closes by itself.
public class SplashActivity extends BaseActivity {
    /**
     * In milliseconds, as postDelayed expects, so the splash stays for 1.5 seconds.
     */
    private static final long SPLASH_PERIOD = 1500L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textView = new TextView(this);
        textView.setText(R.string.app_name);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(28);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(0xFF5A3E80);
        setContentView(textView);

        // The Handler takes the looper of the thread running onCreate, so finish runs on the UI
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_PERIOD);
    }
}
