/*
 * Starts a firmware download on a background thread as soon as the screen opens, using the file
 * name and server path from its intent extras. When the download finishes, the UI thread starts
 * the DFU service on the file saved under getFilesDir, aimed at the last device stored in
 * GeneralHelper. The progress listener is registered in onCreate and removed in onDestroy. It
 * moves the bar and, on completion or error, shows a result alert whose button closes the screen.
 * A failed download shows its own result the same way.
 */
package com.gallavik.cravity.Update;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.Base.Constants;
import com.gallavik.cravity.Helper.DownloadHelper;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.R;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

// Downloads the firmware file from FIRMWARE_SERVER_URL and transfers it to the last connected
// stick with the DFU library, showing the versions and the progress.
public class UpdateActivity extends BaseActivity {
    /**
     * Both views are set in onCreate before the download starts and before the listener is
     * registered, so later callbacks find them assigned.
     */
    private TextView mStatusView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        ((TextView) findViewById(R.id.update_title_textview)).setText(getIntent().getBooleanExtra("", false)
                ? R.string.kSTRING_UPDATE_INIT_TITLE : R.string.kSTRING_UPDATE_TITLE);
        // The version line is filled only when the caller passed the new version; getStringExtra
        // then gives null for a missing old version.
        if (getIntent().hasExtra("FIRMWARE_NEW_VER")) {
            ((TextView) findViewById(R.id.update_version_textview)).setText(getString(R.string.kSTRING_UPDATE_VERSIONS,
                    getIntent().getStringExtra("FIRMWARE_OLD_VER"), getIntent().getStringExtra("FIRMWARE_NEW_VER")));
        }
        mStatusView = findViewById(R.id.update_status_textview);
        mProgressBar = findViewById(R.id.update_progressbar);
        mStatusView.setText(R.string.kSTRING_UPDATE_DOWNLOADING);

        // Registered before the transfer can be started, so progress events from this screen's
        // transfer are not missed.
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);

        final String name = getIntent().getStringExtra("FIRMWARE_FILE_NAME");
        final String path = getIntent().getStringExtra("FIRMWARE_FILE_PATH");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // doDownload runs on this worker thread, and startTransfer is queued only
                    // after it returns without throwing.
                    DownloadHelper.getInstance(UpdateActivity.this).doDownload(Constants.FIRMWARE_SERVER_URL + path, name);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Opens the file by name in getFilesDir; the transfer relies on
                            // doDownload having saved it there.
                            startTransfer(new File(getFilesDir(), name));
                        }
                    });
                } catch (Exception e) {
                    Log.d("UpdateActivity", "firmware download failed: " + e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(R.string.kSTRING_UPDATE_DOWNLOAD_FAILED);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so that no later progress event reaches this
        // screen's views.
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
        super.onDestroy();
    }

    private void startTransfer(File file) {
        mStatusView.setText(R.string.kSTRING_UPDATE_TRANSFERRING);
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip
        // creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        // The target is whatever address GeneralHelper stored as the last device; setZip passes
        // the path of the file just downloaded.
        new DfuServiceInitiator(GeneralHelper.getInstance(this).getLastDevice())
                .setKeepBond(false)
                .setZip(file.getPath())
                .start(this, DfuService.class);
    }

    /**
     * Shared by download failure, transfer failure and success: the status line keeps the message,
     * and the alert's button is the only place this screen finishes itself.
     */
    private void showResult(int message) {
        mStatusView.setText(message);
        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(message), this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            mProgressBar.setProgress(percent);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            mProgressBar.setProgress(100);
            showResult(R.string.kSTRING_UPDATE_DONE);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // The error codes and message are dropped, so every transfer failure shows the same
            // text.
            showResult(R.string.kSTRING_UPDATE_TRANSFER_FAILED);
        }
    };
}
