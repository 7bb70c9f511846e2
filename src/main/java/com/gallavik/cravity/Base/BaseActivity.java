/*
 * Base for the app's activities: it sets up the shared image loader on create and offers
 * subclasses the firmware-init button and the alert and confirm dialogs.
 */
package com.gallavik.cravity.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BaseActivity extends Activity {
    protected ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so only the first activity created initialises
        // it, and it uses the application context so the configuration holds no activity.
        if(mImageLoader.isInited() == false) {
            mImageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    // QnA and Settings: their firmware initialisation button shows when the server setting allows
    // it, and returns RESULT_OK so that MainActivity starts the factory firmware initialisation.
    protected void showFirmwareInitButton(int id) {
        // Only a stored value of 1 shows the button; the default 0 or any other value hides it
        // without taking layout space.
        findViewById(id).setVisibility(GeneralHelper.getInstance(this).getAppUseFirmwareInit() == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The public (View) signature lets a layout's onClick attribute name this method.
     */
    public void doFirmwareInit(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void showAlertView(String title, String msg, Context context) {
        showAlertView(title, msg, context, null);
    }

    public void showAlertView(String title, String msg, Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The dialog is not cancelable, so it closes only through its button; a null listener just
        // dismisses it.
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), listener);
        builder.create().show();
    }

    public void showConfirmView(String title, String msg, Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Cancel only dismisses, and the listener runs for OK alone.
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), listener)
                .setNegativeButton(getString(R.string.kSTRING_ALERT_CANCEL), null);
        builder.create().show();
    }
}
