/*
 * Runs the home screen that pairs the app with a Bluetooth device and a concert server. At launch
 * it picks a server and loads server settings, skin images and a poster page into a WebView. It
 * then binds BLEService and listens to its broadcasts to track the device link. Work moves through
 * callbacks: APIClient HTTP handlers, dialog buttons, gattUpdateReceiver for device replies,
 * UpdateCheckHandler for firmware prompts and onActivityResult for child screens. Device commands
 * go through leService from the shared buffer value, and multi-stage reads and writes of the
 * control data advance one stage per reply, with mInteractiveData and mC5state holding state
 * between stages.
 */
package com.gallavik.cravity.Main;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.utils.L;
import com.gallavik.cravity.AWS.AWSIOTEventCallback;
import com.gallavik.cravity.AWS.AWSIOTHandler;
import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.Base.Constants;
import com.gallavik.cravity.Common.Animation.ControlView_Animation;
import com.gallavik.cravity.Common.Animation.LeftView_Animation;
import com.gallavik.cravity.Common.CustomViews.Left_ListView_Adapter;
import com.gallavik.cravity.Common.Service.BLEService;
import com.gallavik.cravity.Common.Service.PhoneAlertReceiver;
import com.gallavik.cravity.Connect.ConnectActivity;
import com.gallavik.cravity.Helper.APIClient;
import com.gallavik.cravity.Helper.AndroidBridge;
import com.gallavik.cravity.Helper.AnimationHelper;
import com.gallavik.cravity.Helper.BlueToothHelper;
import com.gallavik.cravity.Helper.CustomJavaScriptListener;
import com.gallavik.cravity.Helper.DownloadHelper;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.Helper.WebViewClientImpl;
import com.gallavik.cravity.Permission.PermissionGuideActivity;
import com.gallavik.cravity.Place.PlaceActivity;
import com.gallavik.cravity.Place.PlaceResultActivity;
import com.gallavik.cravity.QnA.QnAActivity;
import com.gallavik.cravity.R;
import com.gallavik.cravity.Settings.SettingsActivity;
import com.gallavik.cravity.Skin.SkinActivity;
import com.gallavik.cravity.Splash.SplashActivity;
import com.gallavik.cravity.Stadium.StadiumActivity;
import com.gallavik.cravity.Update.UpdateActivity;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CustomJavaScriptListener so the AndroidBridge attached in initWebView can pass page
 * messages to onCallFromJavaScript, while callToJavaScript pushes state back into the page.
 */
public class MainActivity extends BaseActivity implements CustomJavaScriptListener {

    /**
     * Delay in milliseconds that addGetFirmwareVersion waits after GATT service discovery before
     * asking the device for its firmware version.
     */
    private static final long WAIT_PERIOD = 300L;

    /**
     * Message codes matched by UpdateCheckHandler. startFirmwareUpdate sends
     * RESULT_NEED_FIRMWARE_UPDATE, while FirmwareInitializeStart sends the literal 3, which the
     * handler also matches as a literal case.
     */
    final int RESULT_DO_NOT_NEED_APP_UPDATE = 0;
    final int RESULT_NEED_APP_UPDATE = 1;
    final int RESULT_NEED_FIRMWARE_UPDATE = 2;
    /**
     * Request code for ConnectActivity. onActivityResult matches it to start the background
     * version check after a successful connection, or the factory initialize flow.
     */
    final int RESULT_ACTIVITY_CONNECT = 10;
    /**
     * Permission request code for the phone state and SMS permissions requested by the push
     * switch. It has the same value, 11, as the activity request code used for QnA and Settings,
     * but the two never mix because permission results and activity results arrive through
     * different callbacks.
     */
    final int REQUEST_SMS_CALL_STATE = 11;
    /**
     * Values for mC5state. They tell the C5 and C7 write replies in gattUpdateReceiver whether to
     * send the next stage, and tell the C9 reply which success dialog to show. With C5_STATE_NONE
     * the chain stops after the first reply is stored.
     */
    final int C5_STATE_NONE = 0;
    final int C5_STATE_DATE_CHECK = 1;
    final int C5_STATE_NEW_JSON_SEAT = 2;

    /**
     * Created in checkInAppUpdate and null until the server settings turn in-app updates on, so
     * the resume check and listener removal test it for null first.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Opens the restart snackbar when a flexible update reports DOWNLOADED.
     * unregisterInstallStateUpdListener detaches it after the snackbar appears or when the
     * flexible flow fails to start.
     */
    private InstallStateUpdatedListener installStateUpdatedListener;

    private RelativeLayout baseView;
    private RelativeLayout leftView;
    private RelativeLayout controlView;
    private Left_ListView_Adapter leftListAdapter;
    private ListView leftListView;
    private  WebView mWebView;

    private BluetoothAdapter mBtAdapter;
    private BluetoothDevice mDevice;

    /**
     * Main-thread handler behind the delayed device writes (300 ms and 500 ms) and the two-second
     * download check. Each of those paths tests it for null before posting.
     */
    private Handler mHandler;

    /**
     * Receives firmware prompts from the HTTP callbacks in startFirmwareUpdate and
     * FirmwareInitializeStart, and shows the dialogs on the thread that created it in onCreate.
     */
    private UpdateCheckHandler mUpdateHandler;
    /**
     * Kept so a seat download that is still running can be cancelled before
     * doBackgroundVersionCheck starts a new one.
     */
    private DownloadConcertSeatsTask mDownloadConcertSeatsTask;

    Context mContext;
    private BLEService leService;

    /**
     * Touch-down positions that the drag listeners subtract from raw screen coordinates, so a
     * dragged view keeps its offset under the finger instead of jumping to it.
     */
    float oldXvalue, oldYvalue;
    /**
     * Width of left_layout, measured after the first layout pass. openLeftView slides baseView by
     * this much, and it stays 0 until onWindowFocusChanged has measured it.
     */
    float leftViewWidth;

    /**
     * Last values sent by the color and brightness sliders. A slider change is written to the
     * device only when it differs from these, so repeated callbacks at the same progress send
     * nothing.
     */
    int brightnessValue, colorValue;
    /**
     * Shared 20-byte command buffer for the device writes built in this class, except the C5, C7
     * and C9 writes, which send their own array. Each command overwrites only its leading bytes,
     * so any later bytes keep what an earlier command left there.
     */
    byte[] value;

    /**
     * isOpenLeftView and isOpenControlView track the slide-in menu and the bottom control sheet.
     * isConnected is set on GATT service discovery and cleared on disconnect. isConnectedFully is
     * set only after ConnectActivity returns RESULT_OK, and IoT events need it before they drive
     * the device.
     */
    boolean isOpenLeftView = false;
    boolean isOpenControlView = false;
    boolean isConnected = false;
    boolean isConnectedFully = false;
    /**
     * Makes onWindowFocusChanged measure the layout only on the first focus gain.
     */
    boolean isFirstLaunched = false;
    /**
     * Mirrors the push switch. The SMS and call broadcasts are forwarded to the device only while
     * it is true.
     */
    boolean isPush = false;

    /**
     * Set before reconnecting for a factory firmware reset. openConnectActivity passes it to
     * ConnectActivity for one launch and then clears it.
     */
    boolean mIsFactoryFirmwareInitializing = false;
    /**
     * Collects the device's control data as comma-separated integers over the three reply stages
     * of a read or a write. The first stage replaces it and the later stages append to it.
     */
    private String mInteractiveData = "";
    /**
     * Device firmware version as last reported over BLE. This default applies until
     * ACTION_FIRMWARE_VERSION arrives. checkVersion and downloadServerSetting strip its dots and
     * parse the rest as an integer, so it must stay digits and dots.
     */
    private String mFirmwareVersion = "1.0.0";
    /**
     * Server firmware version set by startFirmwareUpdate or FirmwareInitializeStart, and passed to
     * UpdateActivity as the new version.
     */
    private String mServerVersion = "1.0.0";
    Toast mToast;
    /**
     * True between onResume and onPause. The control-data checks read it so that rewrites and
     * mismatch dialogs start only while this screen is in front.
     */
    private boolean mIsResume = false;
    /**
     * While true, onResume skips refreshMainUI. prcessRegistBLEandRefreshUI and the app-update
     * message clear it.
     */
    private boolean mIsDoingAppVersionCheck = false;
    /**
     * Current write-sequence state, one of the C5_STATE values. setControlDataZero sets it and the
     * C9 reply resets it to C5_STATE_NONE.
     */
    private int mC5state = C5_STATE_NONE;

    /**
     * Name and server address of the concert picked in the schedule list. Tapping a row fills them
     * and the confirm dialog reads them, so a confirm uses the row tapped last.
     */
    private String mConcertStadiumName;
    private String mConcertStadiumServerAddr;

    /**
     * Builds the screen in a fixed order. Cached version files are cleared first, then the views
     * are wired, then the WebView is set up, and server selection is deferred. BLE binding and
     * downloads only start after a server is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_main);

        // Both handlers are created here on the main thread, so messages and runnables posted to
        // them run on the UI thread even when they are posted from HTTP or background callbacks.
        mUpdateHandler = new UpdateCheckHandler();
        mHandler = new Handler();

        // SplashActivity is started on top while this activity keeps initializing underneath it.
        startActivity(new Intent(this, SplashActivity.class));

        // Resets the connection and write-sequence state so a recreated activity does not start
        // with values from an earlier instance.
        mIsResume = false;
        mContext = this;
        value = new byte[20];
        isConnected = false;
        isConnectedFully = false;
        mC5state = C5_STATE_NONE;

        // Adds the device's advertised name to the search names held by the BlueToothHelper
        // singleton.
        BlueToothHelper.getInstance().addSearchName("CRAVITY LightStick");

        // Runs before any download. After an app upgrade the cached version files are already
        // gone, so the later version checks treat every asset as new and fetch it again.
        lastAppVersionCheck();
        // The layout is wired here before refreshUI and refreshBottomTitle look up its child
        // views.
        initBaseView();
        initListView();
        initControlView();

        refreshUI();
        refreshBottomTitle();
        initWebView();
        initHtmlPage();

        // runOnUiThread runs the block at once, since onCreate is already on the UI thread. The
        // inner handler then delays StartUpServer by 3000 ms, so the server selection dialogs
        // appear about three seconds after launch, behind the splash.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StartUpServer();
                    }
                }, 3000);
            }
        });
    }

    /**
     * Detaches the install listener and the receivers. The BLE unbind here runs only when the
     * activity is not finishing and the service was connected, because the finishing path already
     * unbinds in finish(). The phone alert receiver is unregistered only if init() created it.
     */
    @Override
    protected void onDestroy() {
        unregisterInstallStateUpdListener();
        if(!isFinishing() && leService != null) {
            unbindService(serviceConnection);
            unregisterReceiver(gattUpdateReceiver);
        }
        if(phoneAlertReceiver != null)
            unregisterReceiver(phoneAlertReceiver);
        super.onDestroy();
    }

    /**
     * Runs on each resume when the stored settings turn in-app updates on. If checkInAppUpdate has
     * not yet created appUpdateManager, nothing happens. An immediate update that is already in
     * progress is resumed with request code 530, the code onActivityResult checks.
     */
    private void checkInAppUpdateOnResume() {
        if(GeneralHelper.getInstance(MainActivity.this).getAppUseInAppUpdate() != 1) {
            return;
        }

        if(appUpdateManager != null) {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    if (appUpdateInfo.updateAvailability()
                            == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        // If an in-app update is already running, resume the update.
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    MainActivity.this,
                                    530);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
    }

    /**
     * Creates the update manager, prepares the download listener and asks Play for update info.
     * Startup continues inside the success callback, because checkPermission is only reached there
     * when no update is available.
     */
    private void checkInAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        installStateUpdatedListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdateAndUnregister();
                }
            }
        };

        // With an available update, the immediate flow is chosen if allowed, otherwise the
        // flexible one. With no update available, checkPermission continues startup. If an update
        // is available but neither type is allowed, neither branch runs and checkPermission is not
        // called from here.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                //앱 업데이트 선택 창 보여줌.
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                {
                    //팝업 보여서 강제 업데이트
                    Toast.makeText (this, "isUpdateTypeAllowed[IMMEDIATE]", Toast.LENGTH_LONG).show ();
                    startAppUpdateImmediate (appUpdateInfo);
                }
                else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
                {
                    Toast.makeText (this, "isUpdateTypeAllowed[FLEXIBLE]", Toast.LENGTH_LONG).show ();
                    startAppUpdateFlexible (appUpdateInfo);
                }
            }
            else
            {
                checkPermission();
            }
        });
    }

    /**
     * Starts the blocking update flow under request code 530. If the intent cannot be sent, the
     * exception is only logged and no further startup step runs from here.
     */
    private void startAppUpdateImmediate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 530);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the background update flow under request code 530. If it cannot start, the download
     * listener is removed, since no flexible download will report progress.
     */
    private void startAppUpdateFlexible(AppUpdateInfo appUpdateInfo){
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 530);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            unregisterInstallStateUpdListener();
        }
    }

    /**
     * Shows a snackbar that stays until it is dismissed. Its RESTART action asks the manager to
     * install the downloaded update. The listener is removed right after showing it, so a later
     * DOWNLOADED state cannot add a second snackbar.
     */
    private void popupSnackbarForCompleteUpdateAndUnregister() {
        Snackbar snackbar =
                Snackbar.make(
                        getWindow().getDecorView().findViewById(android.R.id.content),
                        "An update has just been downloaded.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appUpdateManager.completeUpdate();
            }
        });
        snackbar.show();

        unregisterInstallStateUpdListener();
    }

    /**
     * Checks both update types in one callback: a flexible update that is downloaded but not
     * installed gets the restart snackbar, and an immediate update in progress is resumed. It
     * needs appUpdateManager, so checkInAppUpdate must have run first.
     */
    private void checkNewAppVersionState() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            //FLEXIBLE:
            // If the update is downloaded but not installed,
            // notify the user to complete the update.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdateAndUnregister();
            }

            //IMMEDIATE:
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
            {
                startAppUpdateImmediate(appUpdateInfo);
            }
        });
    }

    /**
     * Safe to call more than once. It does nothing until both the manager and the listener exist.
     */
    private void unregisterInstallStateUpdListener() {
        if (appUpdateManager != null && installStateUpdatedListener != null)
            appUpdateManager.unregisterListener(installStateUpdatedListener);
    }

    /**
     * Refreshes the Bluetooth list, skin and images on each return, unless an app version check
     * has set mIsDoingAppVersionCheck. Then it resumes any pending immediate update.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsResume = true;

        //refresh UI ブルートゥース接続状態確認とか
        if(mIsDoingAppVersionCheck == false)
            refreshMainUI();

        checkInAppUpdateOnResume();
    }

    /**
     * Cleared here so the control-data replies do not open dialogs or start rewrites while another
     * screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsResume = false;
    }

    /**
     * Shows a dialog that cannot be dismissed with Back. Its only button restarts server selection
     * through StartUpServer.
     */
    public void showBatteryNotice(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
        builder.setMessage(getString(R.string.kSTRING_BATTERY_GUIDE))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StartUpServer();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds every server-derived URL in Constants from one base. Each is built from values set
     * above it, so MAIN_SERVER must be assigned first and DOWNLOAD_SERVER_URL before the
     * download-based paths. For a base S, FIRMWARE_SERVER_URL becomes S + "/downloads/firmware/"
     * and CONCERT_SEATS_URL becomes S + Constants.API + "seats/search/current".
     */
    public void SetServerUrl(String url){
        Constants.MAIN_SERVER = url;
        Constants.MAIN_SERVER_BASEAPI_URL = Constants.MAIN_SERVER + Constants.API;
        Constants.DOWNLOAD_SERVER_URL = Constants.MAIN_SERVER + "/downloads/";
        Constants.FIRMWARE_SERVER_URL = Constants.DOWNLOAD_SERVER_URL + "firmware/";

        Constants.MAINIMAGE_PROFILE_URL = Constants.DOWNLOAD_SERVER_URL + "mainskin/profile/";
        Constants.MAINIMAGE_BACKGROUND_URL =  Constants.DOWNLOAD_SERVER_URL + "mainskin/background/";

        Constants.MEMBERIMAGE_PROFILE_URL = Constants.DOWNLOAD_SERVER_URL + "memberskin/profile/";
        Constants.MEMBERIMAGE_BACKGROUND_URL = Constants.DOWNLOAD_SERVER_URL + "memberskin/background/";

        Constants.CONCERT_SEATS_URL = Constants.MAIN_SERVER_BASEAPI_URL + "seats/search/current";

        Constants.FIRMWARE_STATISTICS_URL = Constants.MAIN_SERVER_BASEAPI_URL + "user/update/firmwareStatistics";
        Constants.SEAT_STATISTICS_URL = Constants.MAIN_SERVER_BASEAPI_URL + "user/update/seatStatistics";
    }

    /**
     * Reuses the saved concert when one exists: the dialog is titled with its name, OK applies the
     * saved server address, and NO falls back to the full schedule list. A null or empty saved
     * name goes straight to the list.
     */
    public void StartUpServer() {
        String server = GeneralHelper.getInstance(this).getSelectConcertStadiumServerAddr();
        String name = GeneralHelper.getInstance(this).getSelectConcertStadiumName();

        if(name != null && name.length()>0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The address goes into Constants before downloadServerSetting, so the
                            // settings request and the downloads after it go to the chosen server.
                            // Binding BLE and refreshing the UI follow.
                            SetServerUrl(server);
                            downloadServerSetting();
                            prcessRegistBLEandRefreshUI();
                        }
                    })
                    .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            showConcertScheduleList();
                        }
                    });

            AlertDialog Diaglog = builder.create();
            Diaglog.setTitle(name);
            Diaglog.show();
        } else {
            showConcertScheduleList();
        }
    }

    /**
     * Returns true only when an adapter exists and is already enabled. If the adapter is off, it
     * launches the system enable request with request code 1 and returns false at once without
     * waiting for the answer, so callers stop this time.
     */
    public boolean canUseBluetooth()
    {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null)
            return false;

        // ブルートゥースが使えなかったらユーザーに要求する
        if(!mBtAdapter.isEnabled())
        {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);

            return false;
        }

        return true;
    }

    /**
     * Startup permission gate, run only when Bluetooth is usable. The network location provider is
     * checked before the location permission: if it is off, the user is sent to location settings
     * (request code 2) and the permission check is skipped for now.
     */
    private void checkPermission() {
        if(canUseBluetooth()) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.kSTRING_LOCATION_SOURCE_SETTINGS_INFO))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.kSTRING_ALERT_SETTING), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // 位置情報の設定を開く
                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(i, 2);
                            }
                        })
                        .setNegativeButton(getString(R.string.kSTRING_ALERT_CANCEL), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert = builder.create();

                alert.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                alert.show();
            } else {
                // Reached only with location enabled. If the permission is denied, a guide dialog
                // with a single OK button asks for it.
                if(GeneralHelper.getInstance(MainActivity.this).hasLocationPermissions(this) == PackageManager.PERMISSION_DENIED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    builder.setMessage(getString(R.string.kSTRING_LOCATIONALLOW_GUIDE))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // From Android Q on, background location is requested together
                                    // with fine and coarse location. Older versions ask for the
                                    // two foreground permissions only.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        List<String> permissions = new ArrayList<>();
                                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                        permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

                                        // Request code 10 is not matched in
                                        // onRequestPermissionsResult, which only acts on
                                        // REQUEST_SMS_CALL_STATE, so the grant result is not used
                                        // here.
                                        ActivityCompat.requestPermissions(MainActivity.this, permissions.toArray(new String[permissions.size()]), 10);
                                    } else {
                                        List<String> permissions = new ArrayList<>();
                                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

                                        ActivityCompat.requestPermissions(MainActivity.this, permissions.toArray(new String[permissions.size()]), 10);
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();

                    alert.show();
                }
            }
        }
    }

    /**
     * Loads the schedules and lets the user pick one server. An empty list falls back to
     * FRONT_SERVER. Otherwise a single-choice dialog stores the tapped row, and a second dialog
     * confirms it before the server is applied and saved. Each cancel path calls this method
     * again, which fetches the list again.
     */
    public void showConcertScheduleList() {
        APIClient.concertSchedules(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.d("test", "ConcertSchedules: " + response.getString("schedules"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    JSONArray records = response.getJSONArray("schedules");
                    // With no schedules, the default front server is applied and saved, and the
                    // saved concert name is cleared, so the next StartUpServer goes straight to
                    // the list again.
                    if(records.length() == 0) {
                        SetServerUrl(Constants.FRONT_SERVER);
                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumName("");
                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumServerAddr(Constants.FRONT_SERVER);
                        downloadServerSetting();
                        prcessRegistBLEandRefreshUI();
                        return;
                    }
                    ArrayList<String> listItems = new ArrayList<String>();
                    for(int i=0; i<records.length(); i++) {
                        String name = records.getJSONObject(i).getString("name");
                        listItems.add(name);
                    }

                    builder.setTitle(getString(R.string.kSTRING_STADIUM_SELECT));
                    builder.setCancelable(false)
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // OK with no row checked reopens the list instead of applying
                                    // a server, so a confirm always has a chosen row.
                                    if(((AlertDialog) dialog).getListView().getCheckedItemPosition() == ListView.INVALID_POSITION) {
                                        showConcertScheduleList();
                                        return;
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                                    builder.setMessage(getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM))
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The server is applied before it is saved and
                                                    // before downloadServerSetting runs, so the settings
                                                    // request uses the chosen address. The saved name
                                                    // and address are what StartUpServer offers on the
                                                    // next launch.
                                                    SetServerUrl(mConcertStadiumServerAddr);
                                                    GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumName(mConcertStadiumName);
                                                    GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumServerAddr(mConcertStadiumServerAddr);
                                                    downloadServerSetting();
                                                    prcessRegistBLEandRefreshUI();
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    showConcertScheduleList();
                                                }
                                            });

                                    AlertDialog Diaglog = builder.create();
                                    Diaglog.setTitle(mConcertStadiumName);
                                    Diaglog.show();
                                }
                            });

                    // -1 preselects no row. Each tap overwrites mConcertStadiumName and
                    // mConcertStadiumServerAddr from the matching JSON record, by the same index
                    // used to build the labels.
                    builder.setSingleChoiceItems(listItems.toArray(new String[listItems.size()]), -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            JSONObject obj = null;
                            try {
                                obj = records.getJSONObject(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String name = null;
                            try {
                                name = obj.getString("name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String address = null;
                            try {
                                address = obj.getString("url");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            mConcertStadiumName = name;
                            mConcertStadiumServerAddr = address;
                        }
                    });

                    builder.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A failed schedule request only shows a network error. No server is applied, so
            // startup waits until showConcertScheduleList or StartUpServer is called again.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
                String strContent = getString(R.string.kSTRING_ALERT_FAILED_NETWORK);
                showAlertView(strTitle, strContent, MainActivity.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Compares the stored app version with the installed versionName. When they differ, for
     * example stored "1.2" and installed "1.3", it deletes the three cached JSON files so the
     * skin, main image and seat checks download again, then records the new version so this
     * happens once per upgrade.
     */
    private void lastAppVersionCheck() {
        GeneralHelper helper = GeneralHelper.from(this);
        String lastAppVersionCheck = helper.getLastAppVersionCheck();

        String currentVersion = "";
        try {
            currentVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(TextUtils.equals(lastAppVersionCheck, currentVersion) == false) {
            DownloadHelper.getInstance(mContext).removeLocalVersion("cravity_main_version.json");
            DownloadHelper.getInstance(mContext).removeLocalVersion("cravity_skin_version.json");
            DownloadHelper.getInstance(mContext).removeLocalVersion("cravity_current.json");
            helper.setLastAppVersionCheck(currentVersion);
        }
    }

    /**
     * A setting of 1 shows the top control bar and 0 hides it. Any other value leaves its
     * visibility as it is.
     */
    private void checkHomeLightModeUI(){
        RelativeLayout topControlLayout = findViewById(R.id.control_top_layout);
        if(GeneralHelper.getInstance(this).getUseLightControl() == 1) {
            topControlLayout.setVisibility(RelativeLayout.VISIBLE);
        } else if (GeneralHelper.getInstance(this).getUseLightControl() == 0) {
            topControlLayout.setVisibility(RelativeLayout.GONE);
        }
    }

    /**
     * Fetches the skin metadata. If the server version differs from the cached skin JSON, or no
     * cache exists, the response is written to the cache and the skin download flag is set true.
     * When the versions match, the flag is left as it is.
     */
    private void downloadSkinMeta() {
        Log.d("test", "응응 downloadSkinMeta");
        APIClient.skinVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // File reads and writes run off the UI thread. The HTTP callback only hands the
                // response over.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject local = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("cravity_skin_version.json");
                            String serverVersion = response.getString("version");
                            Long updated = response.getLong("updated");

                            if(local == null || !TextUtils.equals(serverVersion, local.getString("version"))) {
                                DownloadHelper.getInstance(MainActivity.this).writeFile(response.toString().getBytes(), "cravity_skin_version.json");
                                GeneralHelper.getInstance(mContext).setSkinDownload(true);
                                Log.d("test", "downloadSkinMeta setSkinDownload(true);");
                            }
                        }  catch (Exception e) {
                            e.printStackTrace();
                            GeneralHelper.getInstance(mContext).setSkinDownload(false);
                            Log.d("test", "downloadSkinMeta setSkinDownload(false);");
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("다운로드 실패", "인터넷연결 오류 또는 서버오류");
            }
        });
    }

    /**
     * Fetches the main image metadata, downloads the profile and background images when the
     * version changed, then shows the profile image from local storage. The download itself runs
     * in a background task.
     */
    private void setMainImage(){
        Log.d("test", "setMainImage");
        APIClient.mainImageVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // All six keys must be present: getString and getLong throw JSONException on a
                    // missing key, which the outer catch logs, and then no download starts.
                    final String serverVersion = response.getString("version");
                    Long updated = response.getLong("updated");
                    final String profilePath = response.getString("profilePath");
                    final String profileName = response.getString("profileName");
                    final String backgroundPath = response.getString("backgroundPath");
                    final String backgroundName = response.getString("backgroundName");

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject local = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("cravity_main_version.json");

                                // A missing cache or a different version string triggers a
                                // download. For example, a cached "3" against a server "4"
                                // downloads both images again.
                                if(local == null || !TextUtils.equals(serverVersion, local.getString("version"))) {
                                    DownloadHelper.getInstance(MainActivity.this).doDownload(Constants.MAINIMAGE_PROFILE_URL + profilePath, profileName);
                                    DownloadHelper.getInstance(MainActivity.this).doDownload(Constants.MAINIMAGE_BACKGROUND_URL + backgroundPath, backgroundName);
                                    // The version file is written only after both images are
                                    // downloaded. If a download throws, the cache keeps its old
                                    // version and the catch below deletes it, so the next run
                                    // downloads again.
                                    DownloadHelper.getInstance(MainActivity.this).writeFile(response.toString().getBytes(), "cravity_main_version.json");
                                }

                                // View work must go back to the UI thread. The profile image is
                                // shown whether or not a download happened, from the file named by
                                // profileName in the app files directory.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView imageView = findViewById(R.id.imageView);
                                        mImageLoader.displayImage("file://" + mContext.getFilesDir().getPath() + "/" + profileName, imageView);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();

                                // Deleting the cached version after a failure makes the next check
                                // treat the images as out of date.
                                File file = new File(mContext.getFilesDir(), "cravity_main_version.json");
                                file.delete();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Fetches the poster metadata and downloads the poster image in the background when its
     * version differs from the version stored in cravity_main_version.json.
     */
    private void getCurrentPosterInfo(){
        Log.d("test", "setMainImage");
        APIClient.posterVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The local file is read on the callback thread before the task starts, and
                    // captured for the version comparison in the background.
                    JSONObject local = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("cravity_main_version.json");

                    String majorVersion = response.getString("");
                    String updated = response.getString("updated");
                    final String posterPath = response.getString("imagePath");
                    final String posterName = response.getString("name");
                    final String html = response.getString("html");
                    final String url = response.getString("url");
                    boolean showType = response.getBoolean("showType");

                    final String version = response.getString("version");
                    String title = response.getString("title");
                    String subtitle = response.getString("subtitle");
                    String startdate = response.getString("startdate");
                    String enddate = response.getString("enddate");

                    final boolean testMode = response.getBoolean("testMode");
                    String testStartDate = response.getString("testStartDate");
                    String testEndDate = response.getString("testEndDate");

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A missing local file or a different version downloads the poster
                                // from POSTER_IMAGE_URL plus the server's image path.
                                if(local == null || !TextUtils.equals(version, local.getString("version"))) {
                                    DownloadHelper.getInstance(MainActivity.this).doDownload(Constants.POSTER_IMAGE_URL + posterPath, posterName);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Applies the regular typeface to the title views. It also makes the downloadView overlay
     * consume every touch, so the views under it cannot be used while it is visible.
     */
    public void refreshUI() {
        Typeface typeface_light = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface typeface_regular = Typeface.createFromAsset( getAssets(), "fonts/regular_font.otf");
        Typeface typeface_Bold = Typeface.createFromAsset( getAssets(), "fonts/bold_font.otf");

        TextView txtBottomTitle = findViewById(R.id.main_controltitleview);
        TextView txtMainLeftTitle = findViewById(R.id.main_lefttitleview);

        TextView txtControlModeTitle = findViewById(R.id.main_control_modetitleview);
        TextView txtControlColorTitle = findViewById(R.id.main_control_colortitleview);
        TextView txtControlBrightnessTitle = findViewById(R.id.main_control_brightnesstitleview);

        LinearLayout downloadView = findViewById(R.id.downloadView);

        txtBottomTitle.setTypeface(typeface_regular);
        txtMainLeftTitle.setTypeface(typeface_regular);

        txtControlModeTitle.setTypeface(typeface_regular);
        txtControlColorTitle.setTypeface(typeface_regular);
        txtControlBrightnessTitle.setTypeface(typeface_regular);

        // Returning true marks each touch event as handled, so no touch passes through the visible
        // overlay.
        downloadView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Unbinds the BLE service and removes the GATT receiver before the closing transition. This
     * assumes registBLEService has already run, since unbinding a connection that was never bound
     * throws.
     */
    @Override
    public void finish() {
        unbindService(serviceConnection);
        unregisterReceiver(gattUpdateReceiver);
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        super.finish();
    }

    /**
     * Sets the bottom title from isConnected alone. gattUpdateReceiver calls it at the end of most
     * broadcasts.
     */
    public void refreshBottomTitle(){
        TextView txtConnectStatusTitle = findViewById(R.id.main_controltitleview);

        if (isConnected) {
            txtConnectStatusTitle.setText(getString(R.string.kSTRING_CONTROL_CONNECTED));
        } else {
            txtConnectStatusTitle.setText(getString(R.string.kSTRING_CONTROL_DISCONNECTED));
        }
    }

    /**
     * Receives the BLEService binder. On connect it stores the service, initializes it, registers
     * a callback that only logs, and offers to reconnect to the last saved device.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        private BLEService.ICallback mCallback = new BLEService.ICallback() {
            @Override
            public void sendData(String data) {
                Log.d("Main Activity", "MainActivity, Service Callback : " + data);
            }
        };

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // leService is used by every device command, so commands only reach the device after
            // this assignment.
            leService = ((BLEService.LocalBinder) service).getService();
            // A failed initialize is only logged. The callback and reconnect prompt below still
            // run.
            if (!leService.initialize()) {
                Log.d("Main Activity", "Unable to initialize Bluetooth");
            }

            leService.registerCallback(mCallback);

            // A saved address means the user was connected before. YES opens ConnectActivity for
            // that address, and NO clears the saved device so the prompt is not shown again.
            final String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();
            Log.d("lastDeviceAddress", "" + lastDeviceAddress);
            if (lastDeviceAddress != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openConnectActivity(lastDeviceAddress);
                            }
                        })
                        .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                GeneralHelper.from(MainActivity.this).setLastDevice(null);
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();
            }

            Log.d("Main Activity", "Service Connected, MainActivity");
        }

        // Called when the service process is lost. leService becomes null until the next bind, and
        // device commands that run before that would hit a null service.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            leService = null;

            Log.d("Main Activity", "Service Disconnected, MainActivity");
        }
    };

    /**
     * Reacts to BLEService and pairing broadcasts. It updates the connection flags, drives the
     * staged control-data read and write exchanges, forwards phone events and seat data to the
     * device, and refreshes the bottom title at the end, unless a branch returns early.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BLEService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d("Main Activity", "gattUpdateReceiver, GATT_CONNECTED");
            }
            else if (BLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d("Main Activity", "gattUpdateReceiver, GATT_DISCONNECTED");

                // Both flags are cleared together, so a reconnect has to go through
                // ConnectActivity again before IoT events drive the device.
                isConnected = false;
                isConnectedFully = false;
                checkBluetooth();

                if(isOpenControlView){
                    closeControlView(true);
                }

                // Closes the GATT resources in the service after the UI has been updated.
                leService.close();
            }
            else if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d("Main Activity", "gattUpdateReceiver, GATT_SERVICE_DISCOVERED");
                // Connected is marked at service discovery, not at GATT_CONNECTED, because writes
                // only make sense once services exist. The firmware version request follows
                // WAIT_PERIOD later.
                isConnected = true;

                checkBluetooth();
                addGetFirmwareVersion();
            }
            else if (BLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                Log.d("Main Activity", "gattUpdateReceiver, DATA_AVAILABLE");
            }
            else if (BLEService.ACTION_BATTERY_RESIDUAL.equals(action)) {
                // The extra is parsed as hexadecimal. For example "64" gives 100 and "1E" gives
                // 30, which are put between the battery prefix and suffix strings. A non-hex value
                // throws NumberFormatException out of onReceive.
                int batteryLevel = Integer.parseInt(intent.getStringExtra("BLE_BATTERY_RESIDUAL"),16);
                showAlertView(getString(R.string.kSTRING_ALERT_BATTERY_PREFIX) + batteryLevel + getString(R.string.kSTRING_ALERT_BATTERY_SUFFIX), getString(R.string.kSTRING_ALERT_BATTERY_INFO), MainActivity.this);
            } else if (BLEService.ACTION_FIRMWARE_VERSION.equals(action)) {
                // Stored for the later comparisons with the server version in
                // doBackgroundVersionCheck, checkVersion and downloadServerSetting.
                mFirmwareVersion = intent.getStringExtra("BLE_FIRMWARE_VERSION");

                Log.d("test", "m2Firmware version: " + intent.getStringExtra("BLE_FIRMWARE_VERSION"));
            } else if (BLEService.ACTION_REQUEST_SEAT.equals(action)) {
                Log.d("test", intent.getStringExtra("BLE_REQUEST_SEAT"));
                Log.d("test", intent.getStringExtra("SEAT_SECTOR") + "" + intent.getStringExtra("SEAT_ROW") + "열" + intent.getStringExtra("SEAT_SEAT") + "");
            } else if (BLEService.ACTION_ADD_INTERACTIVE_DATA_C5.equals(action)) {
                // The first write-stage reply. Tokens 1 to 12 of the space-separated payload
                // become the new mInteractiveData, and token 0 is skipped. For example "x 1 2 3 4
                // 5 6 7 8 9 10 11 12" gives "1,2,3,4,5,6,7,8,9,10,11,12". Fewer than 13 tokens
                // throws ArrayIndexOutOfBoundsException.
                String data = intent.getStringExtra("BLE_ADD_INTERACTIVE_DATA");
                String[] split_str = data.split(" ");
                StringBuffer sb = new StringBuffer();
                sb.append ((Integer.parseInt(split_str[1])))
                        .append (",").append ((Integer.parseInt(split_str[2])))
                        .append (",").append ((Integer.parseInt(split_str[3])))
                        .append (",").append ((Integer.parseInt(split_str[4])))
                        .append (",").append ((Integer.parseInt(split_str[5])))
                        .append (",").append ((Integer.parseInt(split_str[6])))
                        .append (",").append ((Integer.parseInt(split_str[7])))
                        .append (",").append ((Integer.parseInt(split_str[8])))
                        .append (",").append ((Integer.parseInt(split_str[9])))
                        .append (",").append ((Integer.parseInt(split_str[10])))
                        .append (",").append ((Integer.parseInt(split_str[11])))
                        .append (",").append ((Integer.parseInt(split_str[12])))
                ;
                mInteractiveData = sb.toString();

                // Only an active write sequence moves on to the C7 stage. With C5_STATE_NONE the
                // reply is stored and the chain ends.
                if(mC5state == C5_STATE_NEW_JSON_SEAT ||  mC5state == C5_STATE_DATE_CHECK)
                    setControlDataZeroC7();
            } else if (BLEService.ACTION_ADD_INTERACTIVE_DATA_C7.equals(action)) {
                String data = intent.getStringExtra("BLE_ADD_INTERACTIVE_DATA");

                String[] split_str = data.split(" ");

                StringBuffer sb = new StringBuffer();
                sb.append ((Integer.parseInt(split_str[1])))
                        .append (",").append ((Integer.parseInt(split_str[2])))
                        .append (",").append ((Integer.parseInt(split_str[3])))
                        .append (",").append ((Integer.parseInt(split_str[4])))
                        .append (",").append ((Integer.parseInt(split_str[5])))
                        .append (",").append ((Integer.parseInt(split_str[6])))
                        .append (",").append ((Integer.parseInt(split_str[7])))
                        .append (",").append ((Integer.parseInt(split_str[8])))
                ;
                // The second write-stage reply appends tokens 1 to 8 after a comma, giving 20
                // values in total. A C9 write is sent next only while a write sequence is active.
                mInteractiveData += ",";
                mInteractiveData += sb.toString();
                Log.d("data_c8", "" + data);

                if(mC5state == C5_STATE_NEW_JSON_SEAT ||  mC5state == C5_STATE_DATE_CHECK)
                    setControlDataZeroC9();
            } else if (BLEService.ACTION_ADD_INTERACTIVE_DATA_C9.equals(action)) {
                String data = intent.getStringExtra("BLE_ADD_INTERACTIVE_DATA");

                String[] split_str = data.split(" ");

                StringBuffer sb = new StringBuffer();
                sb.append ((Integer.parseInt(split_str[1])))
                        .append (",").append ((Integer.parseInt(split_str[2])))
                        .append (",").append ((Integer.parseInt(split_str[3])))
                        .append (",").append ((Integer.parseInt(split_str[4])))
                        .append (",").append ((Integer.parseInt(split_str[5])))
                        .append (",").append ((Integer.parseInt(split_str[6])))
                        .append (",").append ((Integer.parseInt(split_str[7])))
                        .append (",").append ((Integer.parseInt(split_str[8])))
                        .append (",").append ((Integer.parseInt(split_str[9])))
                        .append (",").append ((Integer.parseInt(split_str[10])))
                        .append (",").append ((Integer.parseInt(split_str[11])))
                        .append (",").append ((Integer.parseInt(split_str[12])))
                        .append (",").append ((Integer.parseInt(split_str[13])))
                        .append (",").append ((Integer.parseInt(split_str[14])))
                ;
                // The last write-stage reply appends tokens 1 to 14, giving 34 values. It then
                // hides the overlay and stores a newly constructed ConcertAllData.
                mInteractiveData += ",";
                mInteractiveData += sb.toString();

                LinearLayout downloadView = findViewById(R.id.downloadView);
                downloadView.setVisibility(View.GONE);

                GeneralHelper.getInstance(MainActivity.this).setConcertAllData(new StadiumActivity.ConcertAllData());

                // The dialog matches the reason for the write: a date-check rewrite and a new seat
                // file each report their own success message.
                if(mC5state == C5_STATE_DATE_CHECK){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    builder.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_DEFAULT_WRITE_SUCCESS))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                if(mC5state == C5_STATE_NEW_JSON_SEAT){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    builder.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_NEW_JSON_SUCCESS))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // Resetting the state here means any later C5 or C7 reply is stored without
                // starting another write chain.
                mC5state = C5_STATE_NONE;
            } else if (BLEService.ACTION_REQUEST_INTERACTIVE_DATA.equals(action)) {
            } else if (BLEService.ACTION_REQUEST_INTERACTIVE_DATA_C6.equals(action)) {
                // The first read-stage reply replaces mInteractiveData with tokens 1 to 11, joined
                // by commas, then requests the C8 stage. Token 0 is read later, in the CA stage.
                String data = intent.getStringExtra("BLE_REQUEST_INTERACTIVE_DATA");
                String[] split_str = data.split(" ");

                StringBuffer sb = new StringBuffer();
                sb.append ((Integer.parseInt(split_str[1]))).append (",").append ((Integer.parseInt(split_str[2])))
                        .append (",").append ((Integer.parseInt(split_str[3]))).append (",").append ((Integer.parseInt(split_str[4])))
                        .append (",").append ((Integer.parseInt(split_str[5]))).append (",").append ((Integer.parseInt(split_str[6])))
                        .append (",").append ((Integer.parseInt(split_str[7]))).append (",").append ((Integer.parseInt(split_str[8])))
                        .append (",").append ((Integer.parseInt(split_str[9]))).append (",").append ((Integer.parseInt(split_str[10])))
                        .append (",").append ((Integer.parseInt(split_str[11])));
                mInteractiveData = sb.toString();

                Log.d("data_c6", "" + mInteractiveData);
                getControlDataC8();
            } else if (BLEService.ACTION_REQUEST_INTERACTIVE_DATA_C8.equals(action)) {
                String data = intent.getStringExtra("BLE_REQUEST_INTERACTIVE_DATA");

                String[] split_str = data.split(" ");
                StringBuffer sb = new StringBuffer();
                sb.append ((Integer.parseInt(split_str[1]))).append (",").append ((Integer.parseInt(split_str[2])))
                        .append (",").append ((Integer.parseInt(split_str[3]))).append (",").append ((Integer.parseInt(split_str[4])))
                        .append (",").append ((Integer.parseInt(split_str[5]))).append (",").append ((Integer.parseInt(split_str[6])))
                        .append (",").append ((Integer.parseInt(split_str[7]))).append (",").append ((Integer.parseInt(split_str[8])))
                ;

                // The second read stage appends tokens 1 to 8, giving 19 values, then requests the
                // CA stage.
                mInteractiveData += ",";
                mInteractiveData += sb.toString();
                Log.d("data_c8", "" + data);
                getControlDataCA();
            } else if (BLEService.ACTION_REQUEST_INTERACTIVE_DATA_CA.equals(action)) {
                // The last read stage hides the overlay, appends tokens 1 to 14 (33 values in
                // total) and compares the result with the saved concert's control data. Token 0 of
                // this payload is read as the success flag.
                LinearLayout downloadView = findViewById(R.id.downloadView);
                downloadView.setVisibility(View.GONE);
                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA");
                String data = intent.getStringExtra("BLE_REQUEST_INTERACTIVE_DATA");

                String[] split_str = data.split(" ");

                StringBuffer sb = new StringBuffer();
                sb.append ((Integer.parseInt(split_str[1])))
                        .append (",").append ((Integer.parseInt(split_str[2])))
                        .append (",").append ((Integer.parseInt(split_str[3])))
                        .append (",").append ((Integer.parseInt(split_str[4])))
                        .append (",").append ((Integer.parseInt(split_str[5])))
                        .append (",").append ((Integer.parseInt(split_str[6])))
                        .append (",").append ((Integer.parseInt(split_str[7])))
                        .append (",").append ((Integer.parseInt(split_str[8])))
                        .append (",").append ((Integer.parseInt(split_str[9])))
                        .append (",").append ((Integer.parseInt(split_str[10])))
                        .append (",").append ((Integer.parseInt(split_str[11])))
                        .append (",").append ((Integer.parseInt(split_str[12])))
                        .append (",").append ((Integer.parseInt(split_str[13])))
                        .append (",").append ((Integer.parseInt(split_str[14])))
                ;

                mInteractiveData += ",";
                mInteractiveData += sb.toString();
                GeneralHelper generalHelper = GeneralHelper.getInstance(MainActivity.this);
                StadiumActivity.ConcertAllData concertAllData = generalHelper.getConcertAllData();
                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA mInteractiveData = " + mInteractiveData);
                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA mConcertAllData.getControlData() = " + concertAllData.getControlData());

                // The comparison only runs when saved concert data with non-empty control data
                // exists. Otherwise the read ends without a dialog.
                if(concertAllData != null){
                    if(concertAllData.getControlData() != null) {
                        if(TextUtils.isEmpty(concertAllData.getControlData()) == false) {
                            String controlData[] = concertAllData.getControlData().split(",");

                            // A flag of 1 means the read succeeded. Any other value shows the
                            // read-failure dialog.
                            int success = Integer.parseInt(split_str[0]);
                            if (success == 1) {
                                Log.e("data", "ACTION_REQUEST_INTERACTIVE_DATA");

                                // When the device holds non-zero data, the saved ticket is still
                                // valid and the screen is in front, the device data is overwritten
                                // through a write chain in C5_STATE_DATE_CHECK.
                                if ((!GeneralHelper.getInstance(MainActivity.this).isControlDataZero(mInteractiveData)) && (generalHelper.ticketValidData()) && (mIsResume)) {
                                    Log.d("test", "addInteractiveData C5_STATE_DATE_CHECK ");

                                    setControlDataZero(C5_STATE_DATE_CHECK);
                                } else {
                                    boolean isSame = false;
                                    // compareTo returns 0 only for identical strings, so the 33
                                    // comma-separated values must match the saved control data
                                    // character for character.
                                    if (concertAllData.getControlData().compareTo(mInteractiveData) == 0) {
                                        Log.e("data", "same ok");
                                        isSame = true;
                                    } else {
                                        Log.e("data", "wrong");
                                    }

                                    // A mismatch opens a dialog only while this screen is in
                                    // front. In the background it is only logged.
                                    if ((!isSame) && (mIsResume)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                                        builder.setMessage(getString(R.string.kSTRING_ALERT_DIFFERENT_INTERACTIVIE_DATA))
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                                builder.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_READ_FAIL))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                }
            } else {
                // Records the device from a pairing request and logs its PIN extra. The pairing
                // itself is not answered here.
                if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    Log.d("Main Activity", "** pairing request**");
                    try {
                        mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        int intpin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);

                        Log.d("mymy" , "PIN :  " + intpin);
                        Log.d("mymy" , "BONDED : " +mDevice.getName() );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (action.equals(BLEService.ACTION_SMS_RECEIVED)) {
                    // Incoming SMS is forwarded as a fixed four-byte frame, only while the push
                    // switch is on.
                    if(!isPush) return;
                    value[0] = -1;
                    value[1] = -89;
                    value[2] = 0;
                    value[3] = -1;
                    leService.writeRXCharacteristic(value);
                    Log.d("test", "received sms");
                }else if (action.equals(BLEService.ACTION_CALL_STATE_RINGING)) {
                    // Ringing and call-ended states send the same five-byte frame, differing only
                    // in byte 3, so the device can show the start and the end of a call.
                    if(!isPush) return;
                    value[0] = -1;
                    value[1] = -90;
                    value[2] = 1;
                    value[3] = 1;
                    value[4] = -1;
                    leService.writeRXCharacteristic(value);
                    Log.d("test", "received call");
                }else if ((action.equals(BLEService.ACTION_CALL_STATE_OFFHOOK)) || (action.equals(BLEService.ACTION_CALL_STATE_IDLE))) {
                    if(!isPush) return;
                    value[0] = -1;
                    value[1] = -90;
                    value[2] = 1;
                    value[3] = 0;
                    value[4] = -1;
                    leService.writeRXCharacteristic(value);
                    Log.d("test", "offhook call");
                } else if (action.equals(BLEService.ACTION_ADD_SEAT)) {
                    // Seat data is sent only while connected. Otherwise an alert asks the user to
                    // connect, and the method returns before the title refresh.
                    if(isConnected) {
                        int sector = intent.getIntExtra("sector", 0);
                        int row = intent.getIntExtra("row", 0);
                        int seat = intent.getIntExtra("seat", 0);

                        byte c_Sector;
                        byte c_Row;
                        byte c_SeatHigh;
                        byte c_SeatLow;
                        // The seat number is split into hundreds and remainder. For example 1234
                        // gives high 12 and low 34, and 7 gives 0 and 7. Casting to byte wraps
                        // values above 127, so a sector of 200 is stored as -56 with the same bit
                        // pattern.
                        int high = seat / 100;
                        int low = seat % 100;
                        c_Sector = (byte)sector;
                        c_Row = (byte)row;
                        c_SeatHigh = (byte)high;
                        c_SeatLow = (byte)low;
                        value[0] = -1;
                        value[1] = -63;
                        value[2] = 4;
                        value[3] = c_Sector;
                        value[4] = c_Row;
                        value[5] = c_SeatHigh;
                        value[6] = c_SeatLow;
                        value[7] = -1;
                        leService.writeRXCharacteristic(value);
                        Log.d("test", "add a seat" + sector + "-" + row + "-" + high + "-" + low);
                    } else {
                        String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
                        String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
                        showAlertView(strTitle, strContent, MainActivity.this);
                        return;
                    }
                }
            }

            refreshBottomTitle();
        }
    };

    /**
     * Lists every action the receiver handles. ACTION_ADD_INTERACTIVE_DATA and
     * ACTION_REQUEST_INTERACTIVE_DATA are registered but have no work of their own in onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BLEService.ACTION_BATTERY_RESIDUAL);
        intentFilter.addAction(BLEService.ACTION_FIRMWARE_VERSION);
        intentFilter.addAction(BLEService.ACTION_SMS_RECEIVED);
        intentFilter.addAction(BLEService.ACTION_CALL_STATE_IDLE);
        intentFilter.addAction(BLEService.ACTION_CALL_STATE_RINGING);
        intentFilter.addAction(BLEService.ACTION_CALL_STATE_OFFHOOK);
        intentFilter.addAction(BLEService.ACTION_ADD_SEAT);
        intentFilter.addAction(BLEService.ACTION_REQUEST_SEAT);
        intentFilter.addAction(BLEService.ACTION_ADD_INTERACTIVE_DATA);
        intentFilter.addAction(BLEService.ACTION_ADD_INTERACTIVE_DATA_C5);
        intentFilter.addAction(BLEService.ACTION_ADD_INTERACTIVE_DATA_C7);
        intentFilter.addAction(BLEService.ACTION_ADD_INTERACTIVE_DATA_C9);
        intentFilter.addAction(BLEService.ACTION_REQUEST_INTERACTIVE_DATA);
        intentFilter.addAction(BLEService.ACTION_REQUEST_INTERACTIVE_DATA_C6);
        intentFilter.addAction(BLEService.ACTION_REQUEST_INTERACTIVE_DATA_C8);
        intentFilter.addAction(BLEService.ACTION_REQUEST_INTERACTIVE_DATA_CA);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

        return intentFilter;
    }

    /**
     * Back sends the user to the home screen instead of finishing, so the BLE binding and receiver
     * stay in place while the app is in the background.
     */
    @Override
    public void onBackPressed() {
        Log.d("", "onBackPressed Called");

        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(setIntent);
    }

    /**
     * Skin indexes below 100 select an entry of the cached skin JSON's images array. For example
     * index 2 shows images[2].backgroundName from the files directory. Indexes of 100 or more use
     * the main image background instead. The menu button icon is the same in both cases.
     */
    public void refreshSkin() {
        int skinIdx = GeneralHelper.from(MainActivity.this).getCurrentSkinIdx();
        ImageView imageView = findViewById(R.id.main_bg_imageview);
        ImageButton buttonLeft = findViewById(R.id.main_navi_left_button);

        Log.d("skinIdx", skinIdx+"");

        if (skinIdx < 100) {
            JSONObject local = DownloadHelper.getInstance(mContext).loadLocalVersion("cravity_skin_version.json");
            // Without cached skin metadata, the background view keeps whatever image it already
            // shows.
            if (local != null) {
                try {
                    JSONArray imagesAry = local.getJSONArray("images");
                    JSONObject images = imagesAry.getJSONObject(skinIdx);
                    String backgroundName = images.getString("backgroundName");

                    mImageLoader.displayImage("file://" + getFilesDir() + "/" + backgroundName, imageView);

                    Log.d("MainActivity", "load from local disk");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("MainActivity", "load from resource");
            }

            buttonLeft.setImageResource(R.drawable.actionbar_menu);
        } else {
            setSkinBackground();
            buttonLeft.setImageResource(R.drawable.actionbar_menu);
        }
    }

    /**
     * Shows the cached main background, or the bundled bg_skin_image when the metadata is missing,
     * the version file is gone, or anything throws.
     */
    private void setSkinBackground() {

        try {
            JSONObject local = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("cravity_main_version.json");

            ImageView imageView = findViewById(R.id.main_bg_imageview);

            if (local != null) {
                String backgroundName = local.getString("backgroundName");
                File file = new File(getFilesDir(), "cravity_main_version.json");
                if(file.exists()) {
                    mImageLoader.displayImage("file://" + getFilesDir().getPath() + "/" + backgroundName, imageView);
                } else {
                    file.delete();
                    imageView.setImageResource(R.drawable.bg_skin_image);
                }
            } else {
                imageView.setImageResource(R.drawable.bg_skin_image);
            }
        } catch (Exception e) {
            ImageView imageView = findViewById(R.id.main_bg_imageview);
            imageView.setImageResource(R.drawable.bg_skin_image);
            e.printStackTrace();
        }
    }

    /**
     * Builds a new list adapter with the current isConnected, since the adapter takes the
     * connection state when it is constructed. It is posted to the UI thread so callers on any
     * thread can use it.
     */
    public void checkBluetooth(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected);
                leftListView = findViewById(R.id.left_listview);
                leftListView.setAdapter(leftListAdapter);
            }
        });
    }

    /**
     * View sizes are only known after the first layout, so the measuring runs on the first focus
     * gain and is guarded so later focus changes do not move the panels again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (isFirstLaunched == false) {
            isFirstLaunched = true;

            getRelativeLayoutInfo();
            checkHomeLightModeUI();
        }
    }

    /**
     * Places the control sheet so only its top bar shows. For example, a base height of 1800 and a
     * top bar of 200 give Y = 1600. It also records the menu width used by openLeftView.
     */
    private void getRelativeLayoutInfo(){
        RelativeLayout topControlLayout = findViewById(R.id.control_top_layout);
        controlView.setY(baseView.getHeight() - topControlLayout.getHeight());

        RelativeLayout leftlayout = findViewById(R.id.left_layout);
        leftViewWidth = leftlayout.getWidth();

        Log.d("leftviewWidth", "" + leftViewWidth);
    }

    /**
     * Builds the side menu list. Row 0 connects or disconnects, and rows 1 to 5 open battery,
     * place, firmware, QnA and settings. Rows beyond 5 do nothing.
     */
    public void initListView() {
        leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected);
        leftListView = findViewById(R.id.left_listview);
        leftListView.setAdapter(leftListAdapter);
        leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    // Disconnecting asks for confirmation first. YES drops the link, forgets the
                    // saved device so the reconnect prompt no longer appears, and leaves the
                    // concert page.
                    if(isConnected == true) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(getString(R.string.kSTRING_QUESTION_DISCONNECT))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        leService.disconnect();
                                        GeneralHelper.from(MainActivity.this).setLastDevice(null);
                                        disconnectAwsIotAndGoFirstPage();
                                    }
                                })
                                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = builder.create();

                        alert.show();
                    } else {
                        openConnectActivity();
                    }
                } else if (position == 1){
                    doBattery(null);
                } else if (position == 2){
                    doPlace();
                } else if (position == 3){
                    doFirmware(null);
                } else if (position == 4) {
                    openQnaActivity();
                } else if (position == 5) {
                    openSettingsActivity();
                }
            }
        });

        leftListAdapter.notifyDataSetChanged();
    }

    /**
     * Configures the poster WebView with JavaScript, DOM storage and an app cache in the cache
     * directory. It exposes AndroidBridge to the page and replaces JavaScript alerts with native
     * dialogs.
     */
    public void initWebView() {
        mWebView = findViewById(R.id.webview);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are copied to controlView and false is returned, so the WebView still
                // scrolls and receives taps.
                controlView.onTouchEvent(event);
                return false;
            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCachePath(mContext.getCacheDir().getPath());
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        AndroidBridge androidBridge = new AndroidBridge(mWebView, this);
        androidBridge.setCustomJavascriptListener(this);

        // An initial scale of 1 together with overview mode and a wide viewport fits the page
        // width to the screen.
        mWebView.setInitialScale(1);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // The page reaches AndroidBridge as the global Android object. Messages it sends arrive in
        // onCallFromJavaScript through the listener set above.
        mWebView.addJavascriptInterface(androidBridge, "Android");

        WebViewClientImpl webViewClient = new WebViewClientImpl(this);
        mWebView.setWebViewClient(webViewClient);
        // Returning true claims the alert. The page stays blocked until result.confirm() runs,
        // which the non-cancelable dialog's OK button guarantees.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.kSTRING_ALERT_TITLE))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });
    }

    /**
     * Stores the bundled open-source list and permission-guide pages in GeneralHelper. The English
     * guide is the default, and the branches below may replace it by language.
     */
    public void initHtmlPage() {
        GeneralHelper.getInstance(this).setOpenSourceListUrl("file:///android_asset/html/aos_open_source.html");

        String language = GeneralHelper.getInstance(mContext).getLanguage();
        String permissionGuideUrl = "file:///android_asset/html/aos_access_right_eng.html";
        if(language.equalsIgnoreCase("")) {
            permissionGuideUrl = "file:///android_asset/html/aos_access_right_kor.html";
        } else if(language.equalsIgnoreCase("")) {
            permissionGuideUrl = "file:///android_asset/html/aos_access_right_jpn.html";
        } else if(language.equalsIgnoreCase("")) {
            permissionGuideUrl = "file:///android_asset/html/aos_access_right_chn.html";
        } else if(language.equalsIgnoreCase("")) {
            permissionGuideUrl = "file:///android_asset/html/aos_access_right_eng.html";
        }

        GeneralHelper.getInstance(this).setPermissionGuideUrl(permissionGuideUrl);
    }

    /**
     * Drags the bottom control sheet vertically, clamped between fully open and showing only the
     * top bar, then snaps it open or closed when the finger lifts.
     */
    private View.OnTouchListener controlTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(isOpenLeftView) return false;
            if(isConnected == false) return false;

            if(isConnected) return false;

            RelativeLayout topControlLayout = findViewById(R.id.control_top_layout);
            int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);

            // Status bar height is subtracted because getRawY is measured from the screen top
            // while the sheet's Y is measured inside the layout.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                oldYvalue = event.getY();
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if((event.getRawY() - oldYvalue) - statusBarHeight <= baseView.getHeight() - controlView.getHeight())
                {
                    v.setY(baseView.getHeight() - controlView.getHeight());
                }
                else if(((event.getRawY()) - oldYvalue) - statusBarHeight > baseView.getHeight() - topControlLayout.getHeight())
                {
                    v.setY(baseView.getHeight() - topControlLayout.getHeight());
                }
                else
                {
                    v.setY((event.getRawY() - oldYvalue) - statusBarHeight);
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if(isOpenControlView)
                {
                    // Snap thresholds, with base 1800, sheet 900 and top bar 200: an open sheet
                    // released at Y 1100 or less stays open, otherwise it closes. A closed sheet
                    // opens only if lifted to Y 1400 or less.
                    if(v.getY() <= baseView.getHeight() - controlView.getHeight() + topControlLayout.getHeight())
                    {
                        openControlView(false);
                    }
                    else
                    {
                        closeControlView(true);
                    }
                }
                else
                {
                    if(v.getY() <= baseView.getHeight() - topControlLayout.getHeight() * 2)
                    {
                        openControlView(true);
                    }
                    else
                    {
                        closeControlView(false);
                    }
                }
            }
            return true;
        }
    };

    /**
     * Drags the whole base view sideways to reveal the left menu, clamped between 0 and the menu
     * width, and snaps on release at half the width. For example, with a 600 px menu a release at
     * x 320 opens it and a release at 280 closes it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            leftView = findViewById(R.id.left_layout);

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                oldXvalue = event.getX();
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if(event.getRawX() - oldXvalue >= leftView.getWidth())
                {
                    v.setX(leftView.getWidth());
                }
                else if(event.getRawX() - oldXvalue <= 0)
                {
                    v.setX(0);
                }
                else
                {
                    v.setX(event.getRawX() - oldXvalue);
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if(v.getX() >= leftView.getWidth()/(float)2)
                {
                    openLeftView(250);
                }
                else
                {
                    closeLeftView(250);
                }
            }
            return true;
        }
    };

    /**
     * Wires the base view drag and hides the dim overlay instantly with a zero-duration alpha
     * animation. Tapping the profile image opens the skin screen.
     */
    public void initBaseView() {
        baseView = findViewById(R.id.base_layout);
        baseView.setOnTouchListener(touchListener);

        ImageView dimView = findViewById(R.id.main_dim_view);
        AnimationHelper.getInstance().alphaAnimation(dimView, false, 0);

        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSkinActivity();
            }
        });
    }

    /**
     * Wires the control sheet: drag handling, color and brightness sliders that write to the
     * device, and the push switch that needs phone state and SMS permissions before the phone
     * alert receiver is registered.
     */
    public void initControlView()
    {
        controlView = findViewById(R.id.control_layout);
        controlView.setOnTouchListener(controlTouchListener);

        SeekBar colorSeekBar = findViewById(R.id.control_color_slider);
        colorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress changes from code also pass here. Only a value different from the last
                // one is sent, so the default 0 is never sent until the slider moves away from it.
                if(colorValue != progress) {
                    colorValue = progress;
                    doColor(colorValue);
                    Log.d("colorSlider", "onProgressChanged : " + progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SeekBar brightnessSeekBar = findViewById(R.id.control_brightness_slider);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(brightnessValue != progress) {
                    brightnessValue = progress;
                    doBrightness(brightnessValue);
                    Log.d("colorSlider", "onProgressChanged : " + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Switch switchControl = findViewById(R.id.main_push_switch);
        switchControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPush is updated before the permission check, so SMS and call broadcasts are
                // gated by the switch even while the permission request is still open.
                isPush = isChecked;

                Log.d("", isPush + "");

                if(isPush) {
                    int permissionState = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
                    int permissionState2 = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECEIVE_SMS);

                    // With both permissions already granted, the receiver is registered at once.
                    // Otherwise both are requested and onRequestPermissionsResult finishes the
                    // job.
                    if(permissionState == PackageManager.PERMISSION_GRANTED && permissionState2 == PackageManager.PERMISSION_GRANTED) {
                        if(isPush) {
                            init();
                        }
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_PHONE_STATE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECEIVE_SMS)) {
                            // 이전에 이미 권한 요청을 했지만 사용자가 거부한 경우입니다.
                            // (최초 권한 요청에서 "Don't ask again"을 선택하지 않고 거부한 경우에도 true입니다.)
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS}, REQUEST_SMS_CALL_STATE);
                        } else {
                            // 권한 요청이 처음인 경우입니다.
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS}, REQUEST_SMS_CALL_STATE);

                        }
                    }
                }
            }
        });
    }

    /**
     * Marks the sheet open and animates it from its current Y up to base height minus sheet
     * height. The listener that restyles the top bar is attached only when isAnimation is true, so
     * drag releases, which pass false, keep the bar as it was.
     */
    private void openControlView(boolean isAnimation)
    {
        isOpenControlView = true;

        ControlView_Animation animation = new ControlView_Animation(controlView, controlView.getY(), baseView.getHeight() - controlView.getHeight());
        animation.setDuration(300);
        if(isAnimation)
            animation.setAnimationListener(new openControlViewAnimationListener());
        controlView.startAnimation(animation);
    }

    /**
     * Used for both directions. It reads isOpenControlView when the slide ends and either shifts
     * the top bar down, rotates the arrow to 180 and dims the background, or undoes those steps.
     * All of these run for 250 ms.
     */
    private final class openControlViewAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            RelativeLayout topControlLayout = findViewById(R.id.control_top_layout);
            ImageButton imageButton = findViewById(R.id.control_open_button);
            TextView txtConnectStatusTitle = findViewById(R.id.main_controltitleview);
            ImageView dimView = findViewById(R.id.main_dim_view);

            if(isOpenControlView)
            {
                AnimationHelper.getInstance().moveAnimation(topControlLayout, 0,0,0,txtConnectStatusTitle.getHeight(),250);
                AnimationHelper.getInstance().rotateAnimation(imageButton, 0, 180, 250);
                AnimationHelper.getInstance().alphaAnimation(txtConnectStatusTitle, false, 250);
                AnimationHelper.getInstance().alphaAnimation(findViewById(R.id.control_mask_imageview), false, 250);
                AnimationHelper.getInstance().alphaAnimation(dimView, true, 250);
            }
            else
            {
                AnimationHelper.getInstance().moveAnimation(topControlLayout, 0,0,txtConnectStatusTitle.getHeight(),0,250);
                AnimationHelper.getInstance().rotateAnimation(imageButton, 180, 0, 250);
                AnimationHelper.getInstance().alphaAnimation(txtConnectStatusTitle, true, 250);
                AnimationHelper.getInstance().alphaAnimation(findViewById(R.id.control_mask_imageview), true, 250);
                AnimationHelper.getInstance().alphaAnimation(dimView, false, 250);
            }
        }
    }

    /**
     * Marks the sheet closed and animates it down until only the top bar shows. The flag is set
     * before the animation, so the end listener picks the closing branch.
     */
    private void closeControlView(boolean isAnimation)
    {
        isOpenControlView = false;

        RelativeLayout topControlLayout = findViewById(R.id.control_top_layout);
        ControlView_Animation animation = new ControlView_Animation(controlView, controlView.getY(), baseView.getHeight() - topControlLayout.getHeight());
        animation.setDuration(300);
        if(isAnimation)
            animation.setAnimationListener(new openControlViewAnimationListener());
        controlView.startAnimation(animation);

    }

    /**
     * Slides baseView right by the measured menu width. leftViewWidth is 0 before the first focus
     * gain, in which case the view does not move.
     */
    private void openLeftView(int duration)
    {
        isOpenLeftView = true;

        LeftView_Animation animation = new LeftView_Animation(baseView, baseView.getX(), leftViewWidth);
        animation.setDuration(duration);
        baseView.startAnimation(animation);
    }

    /**
     * Slides baseView back to x = 0. refreshMainUI calls this with duration 0 to reset the menu
     * instantly.
     */
    private void closeLeftView(int duration)
    {
        isOpenLeftView = false;

        LeftView_Animation animation = new LeftView_Animation(baseView, baseView.getX(), 0);
        animation.setDuration(duration);
        baseView.startAnimation(animation);
    }

    /**
     * Calls the page's changeState function with data inside single quotes, so data must not
     * contain a single quote or the script would not parse.
     */
    @Override
    public void callToJavaScript(String data) {
        mWebView.loadUrl("javascript:changeState('" + data + "')");
    }

    /**
     * Handles commands sent from the page. Entering a concert needs a device link, and otherwise
     * starts the reconnect or connect flow. With a link it starts the IoT session and shows the
     * playing page. The exit and first-page commands all end the IoT session and reload the
     * poster.
     */
    @Override
    public void onCallFromJavaScript(String data) {
        Log.d("kang", data);

        if(data.equalsIgnoreCase("enter-concert")){
            // Without a link, a saved device address is offered for reconnecting. NO still opens
            // the connect screen, just without a preset address.
            if(isConnected == false) {
                final String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();
                if (lastDeviceAddress != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openConnectActivity(lastDeviceAddress);
                                }
                            })
                            .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openConnectActivity();
                                }
                            });
                    AlertDialog alert = builder.create();

                    alert.show();
                } else {
                    openConnectActivity();
                }


            } else {
                // The IoT session starts before the playing page loads. startAwsIot returns early
                // without starting anything if there is no network.
                startAwsIot();
                mWebView.loadUrl("file:///android_asset/playing.html");
            }
        } else if(data.equalsIgnoreCase("exit-concert")){
            disconnectAwsIotAndGoFirstPage();
        } else if(data.equalsIgnoreCase("enter-test-concert")){
            // Test concerts first ask the poster endpoint whether test mode is on. Every key read
            // below must be present, or the JSONException skips the whole branch.
            APIClient.posterVersion(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONObject local = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("cravity_main_version.json");

                        String majorVersion = response.getString("");
                        String updated = response.getString("updated");
                        final String posterPath = response.getString("imagePath");
                        final String posterName = response.getString("name");
                        final String html = response.getString("html");
                        final String url = response.getString("url");
                        boolean showType = response.getBoolean("showType");

                        final String version = response.getString("version");
                        String title = response.getString("title");
                        String subtitle = response.getString("subtitle");
                        String startdate = response.getString("startdate");
                        String enddate = response.getString("enddate");

                        final boolean testMode = response.getBoolean("testMode");
                        String testStartDate = response.getString("testStartDate");
                        String testEndDate = response.getString("testEndDate");

                        try {
                            // When test mode is off, the user is told the test ended and
                            // confirming goes back to the poster page. When it is on, the flow
                            // matches enter-concert.
                            if(testMode == false){
                                //테스트 연동 끝
                                showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), "테스트 연동이 종료되었습니다.", MainActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d("test", "confirm  test mode ended");
                                        mWebView.loadUrl(Constants.POSTER_CURRENT_URL);

                                    }
                                });
                            } else {
                                //테스트 연동 시작
                                if(isConnected == false) {
                                    final String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();
                                    if (lastDeviceAddress != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                                        builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        openConnectActivity(lastDeviceAddress);
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        openConnectActivity();
                                                    }
                                                });
                                        AlertDialog alert = builder.create();

                                        alert.show();
                                    } else {
                                        openConnectActivity();
                                    }
                                } else {
                                    startAwsIot();
                                    mWebView.loadUrl("file:///android_asset/test_playing.html");
                                    mWebView.loadUrl("file:///android_asset/playing.html");
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        } else if(data.equalsIgnoreCase("exit-test-concert")){
            disconnectAwsIotAndGoFirstPage();
        } else if(data.equalsIgnoreCase("goto-firstpage")){
            disconnectAwsIotAndGoFirstPage();
        }
    }

    /**
     * Reads assets/index.html into one string. readLine drops line breaks, so the lines are joined
     * without newlines. It returns null if the asset cannot be opened or read.
     */
    private String getHtmlFromAsset() {
        String sResponse = null;
        try {
            InputStream is = getAssets().open("index.html");

            if (is != null) {
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                for (String line; null != (line = reader.readLine());) {
                    sb.append(line);
                }

                sResponse = sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sResponse;
    }

    private void loadHtmlPage() {
        String sResponse = getHtmlFromAsset();

        if (null != sResponse) {
            mWebView.loadDataWithBaseURL("file:///android_asset/", sResponse, "text/html", "UTF-8", null);
        } else {
            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a fresh IoT session. With no active network it shows an alert and returns. Otherwise
     * any earlier session is closed first, so only one handler exists, and each incoming event is
     * mapped to a device command.
     */
    private void startAwsIot() {
        if(MainActivity.getWhatKindOfNetwork(MainActivity.this) == false){
            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FAILED_NETWORK);
            showAlertView(strTitle, strContent, MainActivity.this);
            return;
        }

        // This also reloads the poster URL in the WebView. onCallFromJavaScript loads the playing
        // page only after this method returns, so that page is what stays on screen.
        disconnectAwsIot();

        iot_handler = new AWSIOTHandler(new AWSIOTEventCallback() {
            @Override
            public void onEvent(String data) {
                Log.d("", data);

                // Events drive the device only after ConnectActivity reported success. Before
                // that, each event replaces the previous disconnected toast so toasts do not pile
                // up.
                if(isConnectedFully == true) {
                    // The number of colon-separated parts selects the form. One part is a mode
                    // name such as "party". Two parts are "color:N" or "bright:N". Four parts are
                    // "rgb:R:G:B". Other counts are ignored, and a non-numeric value throws
                    // NumberFormatException.
                    String array[] = data.split(":");
                    if(array.length == 1) {
                        if(data.equalsIgnoreCase("turn on")) {
                            callToJavaScript("turn on");
                            doLedOn(null);
                        } else if(data.equalsIgnoreCase("turn off")) {
                            callToJavaScript("turn off");
                            doLedOff(null);
                        } else if(data.equalsIgnoreCase("party")) {
                            callToJavaScript("turn on");
                            doParty(null);
                        } else if(data.equalsIgnoreCase("twocolor")) {
                            callToJavaScript("turn on");
                            doTwoColor(null);
                        } else if(data.equalsIgnoreCase("candle")) {
                            callToJavaScript("turn on");
                            doCandle(null);
                        } else if(data.equalsIgnoreCase("colory")) {
                            callToJavaScript("turn on");
                            doTherapy(null);
                        } else if(data.equalsIgnoreCase("rainbow")) {
                            callToJavaScript("turn on");
                            doRainbow(null);
                        }
                    } else if(array.length == 2) {
                        //color, bright
                        callToJavaScript("turn on");

                        if(array[0].equalsIgnoreCase("color")) {
                            doColor(Integer.parseInt(array[1]));
                        } else if(array[0].equalsIgnoreCase("bright")) {
                            doBrightness(Integer.parseInt(array[1]));
                        }
                    } else if(array.length == 4) {
                        //rgb
                        callToJavaScript("turn on");

                        if(array[0].equalsIgnoreCase("rgb")) {
                            int red = Integer.parseInt(array[1]);
                            int green = Integer.parseInt(array[2]);
                            int blue = Integer.parseInt(array[3]);
                            // For example "rgb:255:0:0" calls doRGB(255, 0, 0). Each channel is
                            // cast to byte there, so 255 is stored as -1 with the same bit
                            // pattern.
                            doRGB(red, green, blue);
                        }
                    }
                } else {
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_CONTROL_DISCONNECTED), Toast.LENGTH_SHORT);
                    mToast.show();
                }
            }
        });

        iot_handler.startIoT(this);
    }

    /**
     * Closes the MQTT connection and drops the handler, so a later startAwsIot begins clean. It
     * then returns the WebView to the poster page.
     */
    public void disconnectAwsIot() {
        if(iot_handler != null) {
            iot_handler.disconnectMqtt();
            iot_handler = null;
        }

        if(mWebView != null) {
            mWebView.loadUrl(Constants.POSTER_CURRENT_URL);
        }
    }

    /**
     * Ends the IoT session and shows the poster page. The WebView check allows it to be called
     * before initWebView.
     */
    public void disconnectAwsIotAndGoFirstPage() {
        if(iot_handler != null) {
            iot_handler.disconnectMqtt();
            iot_handler = null;
        }

        if(mWebView != null) {
            mWebView.loadUrl(Constants.POSTER_CURRENT_URL);
        }
    }

    /**
     * Current IoT session. It is null when no session is open, and startAwsIot and the disconnect
     * methods replace or clear it.
     */
    AWSIOTHandler iot_handler;

    /**
     * Carries the firmware file name and path from an HTTP callback to UpdateCheckHandler as the
     * message object.
     */
    private class FirmwareInfo {
        private String name;
        private String path;
    }

    /**
     * Runs firmware and app-update prompts on the thread that created it in onCreate. Case 3 comes
     * from FirmwareInitializeStart and opens the factory initialize dialog. Codes it does not know
     * are ignored.
     */
    public class UpdateCheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESULT_DO_NOT_NEED_APP_UPDATE:
                {
                    prcessRegistBLEandRefreshUI();
                }
                break;
                case RESULT_NEED_APP_UPDATE:
                {
                    mIsDoingAppVersionCheck = false;
                    showAppUpdateDialog();
                }
                break;
                case RESULT_NEED_FIRMWARE_UPDATE:
                {
                    Log.d("test", "11111RESULT_NEED_FIRMWARE_UPDATE1111");
                    showFirmwareUpdateDialog(msg.obj);
                }
                break;
                case 3:
                {
                    Log.d("test", "11111RESULT_NEED_FACTORY_FIRMWARE_UPDATE1111");
                    showFirmwareInitializeUpdateDialog(msg.obj);
                }
                break;
            }
        }
    }

    // 스토어의 앱 페이지를 연다
    private void goMarket() {
        // Opens the store page for this package, then binds BLE anyway, so the app keeps working
        // if the user comes back without updating.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);

        registBLEService();
    }

    /**
     * Offers a store update. Declining continues normal startup through
     * prcessRegistBLEandRefreshUI, and accepting goes through goMarket.
     */
    private void showAppUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.kSTRING_ALERT_APP_UPDATE))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_APP_UPDATE_CONFIRM), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goMarket();
                    }
                })
                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prcessRegistBLEandRefreshUI();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Ends the version-check phase, so onResume refreshes again, then binds BLE and refreshes the
     * UI. Each call binds the service and registers the receiver again.
     */
    private void prcessRegistBLEandRefreshUI() {
        mIsDoingAppVersionCheck = false;

        registBLEService();
        refreshMainUI();
    }

    /**
     * BIND_AUTO_CREATE starts BLEService if needed. The receiver gets every action from
     * makeGattUpdateIntentFilter.
     */
    private void registBLEService() {
        bindService(new Intent(this, BLEService.class), serviceConnection, BIND_AUTO_CREATE);
        registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Rebuilds the menu list, applies the skin, snaps the menu closed without animation, and
     * starts the main image and skin metadata downloads.
     */
    private void refreshMainUI() {
        checkBluetooth();
        refreshSkin();
        closeLeftView(0);

        setMainImage();
        downloadSkinMeta();
    }


    /**
     * Expects obj to be a FirmwareInfo from startFirmwareUpdate. Confirming disconnects the device
     * first, then opens UpdateActivity with the file name, file path and both version strings.
     */
    private void showFirmwareUpdateDialog(Object obj) {
        FirmwareInfo info = (FirmwareInfo)obj;
        final String name = info.name;
        final String path = info.path;

        Log.d("test", "call showFirmwareUpdateDialog1");

        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_NEED), this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                leService.disconnect();

                Log.d("test", "call showFirmwareUpdateDialog2");

                Intent i = new Intent(MainActivity.this, UpdateActivity.class);
                i.putExtra("FIRMWARE_FILE_NAME", name);
                i.putExtra("FIRMWARE_FILE_PATH", path);
                i.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                i.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                startActivity(i);
            }
        });
    }

    /**
     * Factory initialize prompt. It passes the same file and version extras as the normal update
     * plus an initialize flag. NO leaves the device as it is.
     */
    private void showFirmwareInitializeUpdateDialog(Object obj) {
        FirmwareInfo info = (FirmwareInfo)obj;
        final String name = info.name;
        final String path = info.path;

        Log.d("test", "call showFirmwareUpdateDialog1");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
        builder.setMessage(getString(R.string.kSTRING_ALERT_FIRMWARE_INIT))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(MainActivity.this, UpdateActivity.class);
                        i.putExtra("FIRMWARE_FILE_NAME", name);
                        i.putExtra("FIRMWARE_FILE_PATH", path);
                        i.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                        i.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                        i.putExtra("", true);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Created by init() at most once, and unregistered in onDestroy.
     */
    private PhoneAlertReceiver phoneAlertReceiver;

    /**
     * The null check keeps the receiver from being registered twice when the switch is turned on
     * again or permissions are granted again.
     */
    public void init() {
        if(phoneAlertReceiver == null) {
            phoneAlertReceiver = new PhoneAlertReceiver();
            registerReceiver(phoneAlertReceiver, PhoneAlertReceiver.makeIntentFilter());
        }
    }

    /**
     * Only the push permission request is handled. grantResults[0] belongs to READ_PHONE_STATE,
     * the first permission in that request. The receiver is registered only if that was granted
     * and the switch is still on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_SMS_CALL_STATE && grantResults.length > 0) {
            int permissionCallState = grantResults[0];
            if(permissionCallState == PackageManager.PERMISSION_GRANTED && isPush)
                init();
        }
    }

    /**
     * Compares versions by removing dots and parsing integers. For example server "1.0.2" gives
     * 102 and device "1.0.0" gives 100, which differ. Equal numbers return with nothing to do.
     * Otherwise the device link is dropped before the update prompt.
     */
    public void checkVersion(){
        APIClient.firmwareVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(!response.isNull("version")) {
                        Log.d("test", "Server version: " + response.getString("version") + " device version: " + mFirmwareVersion);

                        String replaceServerVer = response.getString("version").replace(".", "");
                        int serverVer = Integer.parseInt(replaceServerVer);
                        String replaceCurrentVer = mFirmwareVersion.replace(".", "");
                        int currentVer = Integer.parseInt(replaceCurrentVer);
                        if(serverVer == currentVer) return;

                        // The link is dropped as soon as a different version is found, before the
                        // user answers the dialog.
                        leService.disconnect();
                        leService.close();

                        final String name = response.getString("name");
                        final String path = response.getString("path");

                        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_NEED), MainActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(MainActivity.this, UpdateActivity.class);
                                i.putExtra("FIRMWARE_FILE_NAME", name);
                                i.putExtra("FIRMWARE_FILE_PATH", path);
                                startActivity(i);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
                String strContent = getString(R.string.kSTRING_ALERT_FAILED_NETWORK);
                showAlertView(strTitle, strContent, MainActivity.this);
            }
        });
    }

    /**
     * Asks the server for the current firmware and, when a version is present, sends
     * RESULT_NEED_FIRMWARE_UPDATE with the file info to UpdateCheckHandler, which shows the
     * dialog. No local version comparison is done here.
     */
    public void startFirmwareUpdate(){
        APIClient.firmwareVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (!response.isNull("version")) {
                        mServerVersion = response.getString("version");
                        final String name = response.getString("name");
                        final String path = response.getString("path");

                        Message msg = mUpdateHandler.obtainMessage();
                        msg.what = RESULT_NEED_FIRMWARE_UPDATE;

                        FirmwareInfo info = new FirmwareInfo();
                        info.name = name;
                        info.path = path;
                        msg.obj = info;

                        mUpdateHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
                String strContent = getString(R.string.kSTRING_ALERT_FAILED_NETWORK);
                showAlertView(strTitle, strContent, MainActivity.this);
            }
        });
    }

    /**
     * Same as startFirmwareUpdate but reads the factory initialize firmware and sends message 3,
     * so the handler opens the initialize dialog.
     */
    public void FirmwareInitializeStart(){
        APIClient.firmwareInitializeVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (!response.isNull("version")) {
                        mServerVersion = response.getString("version");
                        final String name = response.getString("name");
                        final String path = response.getString("path");

                        Message msg = mUpdateHandler.obtainMessage();
                        msg.what = 3;

                        FirmwareInfo info = new FirmwareInfo();
                        info.name = name;
                        info.path = path;
                        msg.obj = info;

                        mUpdateHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
                String strContent = getString(R.string.kSTRING_ALERT_FAILED_NETWORK);
                showAlertView(strTitle, strContent, MainActivity.this);
            }
        });
    }

    /**
     * Posts the firmware version request WAIT_PERIOD (300 ms) after service discovery. The reply
     * arrives as ACTION_FIRMWARE_VERSION.
     */
    private void addGetFirmwareVersion(){
        if(mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFirmwareVersion();
                }
            }, WAIT_PERIOD);
        }
    }

    /**
     * Without a link it shows an alert. Otherwise it writes the version request frame, and the
     * answer arrives later as a broadcast.
     */
    public void getFirmwareVersion() {
        Log.d("Main Activity", "getFirmwareVersion()");
        if(isConnected == false) {
            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this);
        }else {

            value[0] = -1;
            value[1] = -76;
            value[2] = 0;
            value[3] = -1;
            leService.writeRXCharacteristic(value);
        }
    }

    /**
     * Returns true whenever any active network exists. The network type is not checked, and a
     * network that is connecting but not yet usable also counts.
     */
    public static Boolean getWhatKindOfNetwork(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo iNetwork = cm.getActiveNetworkInfo();

        if (iNetwork != null) {
            return true;
        }

        return false;
    }

    /**
     * Shows the loading overlay and fetches the server settings. It stores them in GeneralHelper,
     * shows or removes the poster, then continues startup through in-app update or the permission
     * steps. The overlay closes only after both the response and a two-second timer.
     */
    public void downloadServerSetting(){
        LinearLayout downloadView = findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);

        isTwoSecond = false;
        isDownloadEnd = false;
        // Example of the two-flag close: a response at 800 ms sets isDownloadEnd, and the timer at
        // 2000 ms hides the overlay. A response at 3000 ms finds isTwoSecond already true and
        // hides it itself.
        if(mHandler != null)  mHandler.postDelayed(mDownloadCheckRunnable, 2000);

        APIClient.appSettingVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The whole block needs firmwareVersion. Without it no settings are saved and
                    // startup does not continue from here. Every key read below must also exist,
                    // because getInt and getString throw.
                    if(!response.isNull("firmwareVersion")) {
                        Log.d("test", "Server version 2: " + response.getString("firmwareVersion") + " device version: " + mFirmwareVersion);

                        String replaceServerVer = response.getString("firmwareVersion").replace(".", "");
                        int serverVer = Integer.parseInt(replaceServerVer);
                        String replaceCurrentVer = mFirmwareVersion.replace(".", "");
                        int currentVer = Integer.parseInt(replaceCurrentVer);

                        // Saved for doBackgroundVersionCheck, which downloads the seat file when
                        // this differs from the stored seat version.
                        mNewSeatFileVersion = response.getString("seatFileVersion");;

                        int appUseQRcode = response.getInt("appUseQRcode");
                        int appUseLightControl = response.getInt("appUseLightControl");
                        String mainSkinVersion = response.getString("mainSkinVersion");;
                        String memberSkinVersion = response.getString("memberSkinVersion");;
                        String firmwareVersion = response.getString("firmwareVersion");;
                        String youtubeUrl = response.getString("youtubeUrl");;
                        String androidAppStoreUrl = response.getString("androidAppStoreUrl");;
                        int appUseFirmwareInit = response.getInt("appUseFirmwareInit");
                        int appUseInAppUpdate = response.getInt("minimumUpdate");
                        int appUsePoster = response.getInt("appUsePoster");
                        String posterVersion = response.getString("posterVersion");

                        GeneralHelper.getInstance(MainActivity.this).setAppUseQRcode(appUseQRcode);
                        GeneralHelper.getInstance(MainActivity.this).setUseLightControl(appUseLightControl);
                        GeneralHelper.getInstance(MainActivity.this).setMainSkinVersion(mainSkinVersion);
                        GeneralHelper.getInstance(MainActivity.this).setMemberSkinVersion(memberSkinVersion);
                        GeneralHelper.getInstance(MainActivity.this).setFirmwareServerVersion(firmwareVersion);
                        GeneralHelper.getInstance(MainActivity.this).setYoutubeUrl(youtubeUrl);
                        GeneralHelper.getInstance(MainActivity.this).setGoogleStoreUrl(androidAppStoreUrl);
                        GeneralHelper.getInstance(MainActivity.this).setUseLightControl(appUseLightControl);
                        GeneralHelper.getInstance(MainActivity.this).setAppUsePoster(appUsePoster);
                        GeneralHelper.getInstance(MainActivity.this).setAppUseFirmwareInit(appUseFirmwareInit);
                        GeneralHelper.getInstance(MainActivity.this).setAppUseInAppUpdate(appUseInAppUpdate);
                        GeneralHelper.getInstance(MainActivity.this).setPosterVersion(posterVersion);

                        // Poster mode loads the current poster page into the WebView. Otherwise
                        // the poster container is emptied.
                        if(GeneralHelper.getInstance(MainActivity.this).getAppUsePoster() == 1) {

                            mWebView.loadUrl(Constants.POSTER_CURRENT_URL);
                        } else {

                            RelativeLayout poster_layout = findViewById(R.id.poster_layout);
                            poster_layout.removeAllViews();
                        }

                        checkHomeLightModeUI();

                        isDownloadEnd = true;
                        if(isTwoSecond)
                            downloadView.setVisibility(View.GONE);

                        // With in-app updates on, permissions are checked only after the Play
                        // update check. Otherwise the permission guide is shown when it was never
                        // agreed to, or when the server and local guide versions differ, for
                        // example "2" against "1". If not, permissions are checked directly.
                        if(appUseInAppUpdate == 1){
                            checkInAppUpdate();

                        } else {
                            int agreeVersion = GeneralHelper.getInstance(MainActivity.this).getAgreeLocalPermissionGuide();
                            String serverPermissionGuideVersion = GeneralHelper.getInstance(MainActivity.this).getServerPermissionGuideVersion();
                            String localPermissionGuideVersion = GeneralHelper.getInstance(MainActivity.this).getLocalPermissionGuideVersion();

                            if(agreeVersion == 0 || (serverPermissionGuideVersion != null && localPermissionGuideVersion != null && serverPermissionGuideVersion.equalsIgnoreCase(localPermissionGuideVersion) == false)) {
                                Intent i = new Intent(MainActivity.this, PermissionGuideActivity.class);
                                startActivityForResult(i, 112);
                            } else {
                                checkPermission();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed settings request still tries to read the device's control data. If the two
            // seconds have passed it hides the overlay and alerts at once. Otherwise it sets
            // isDownloadFail so the timer shows the failure alert.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isDownloadEnd = true;

                Log.d("test", "getControlData 33 ");
                getControlData();

                if(isTwoSecond) {
                    downloadView.setVisibility(View.GONE);

                    String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
                    String strContent = getString(R.string.kSTRING_ALERT_FAILED_NETWORK);
                    showAlertView(strTitle, strContent, MainActivity.this);

                } else {
                    isDownloadFail = true;
                }
            }
        });
    }

    /**
     * Shared by downloadServerSetting, doBackgroundVersionCheck and the seat download. isTwoSecond
     * marks that the timer fired, isDownloadEnd that the work finished, and isDownloadFail that
     * the timer should report an error.
     */
    private boolean isTwoSecond = false;
    private boolean isDownloadEnd = false;
    private boolean isDownloadFail = false;
    private String mNewSeatFileVersion = "";

    // 2초 뒤에 다운로드가 끝났으면 로딩 화면을 닫는다
    Runnable mDownloadCheckRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted with a 2000 ms delay. It marks the timer done and hides the overlay
                    // only if the download already finished, and shows the failure alert if one
                    // was recorded.
                    isTwoSecond = true;
                    if(isDownloadEnd) {
                        LinearLayout downloadView = findViewById(R.id.downloadView);
                        downloadView.setVisibility(View.GONE);

                        if(isDownloadFail)
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), MainActivity.this);
                    }
                }
            });
        }
    };

    /**
     * Runs after a successful connection. A firmware mismatch goes to the update flow. Otherwise a
     * new seat file is downloaded and written to the device, and with nothing new the device's
     * control data is read and checked.
     */
    public void doBackgroundVersionCheck(){
        LinearLayout downloadView = findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);

        isTwoSecond = false;
        isDownloadEnd = false;
        if(mHandler != null) mHandler.postDelayed(mDownloadCheckRunnable, 2000);

        //컨트롤 관련 설정 보였다 안보였다.
        checkHomeLightModeUI();

        // Compares trimmed strings, so "1.0.1" and "1.0.1 " count as equal while "1.0" and "1.0.0"
        // do not.
        String strServer = GeneralHelper.getInstance(this).getFirmwareServerVersion();
        strServer = strServer.trim();
        String strDevice = mFirmwareVersion.trim();

        if(strServer.equals(strDevice) == false) {
            isDownloadEnd = true;
            if(isTwoSecond)
                downloadView.setVisibility(View.GONE);

            startFirmwareUpdate();
        } else {
            Log.d("test", "old json ver = " + GeneralHelper.getInstance(this).getSeatFileVersion());
            Log.d("test", "new json ver = " + mNewSeatFileVersion);

            if(TextUtils.equals(GeneralHelper.getInstance(this).getSeatFileVersion(), mNewSeatFileVersion) == false) {
                Log.d("test", "mDownloadConcertSeatsTask.execute(); 1");
                // A download still running is cancelled before the new one is created, since an
                // AsyncTask instance can be executed only once.
                if(mDownloadConcertSeatsTask != null && mDownloadConcertSeatsTask.getStatus() == AsyncTask.Status.RUNNING)
                    mDownloadConcertSeatsTask.cancel(true);

                mDownloadConcertSeatsTask = new DownloadConcertSeatsTask();

                mDownloadConcertSeatsTask.execute();
                Log.d("test", "mDownloadConcertSeatsTask.execute(); 2");
            } else {

                // Nothing to download, so the control data is read and checked against the saved
                // concert.
                isDownloadEnd = true;
                Log.d("test", "getControlData 22 ");
                getControlData();

                if(isTwoSecond)
                    downloadView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Downloads the current seat file in the background. On success it records the new seat
     * version and writes the control data to the device. On failure it reads the data back
     * instead.
     */
    private class DownloadConcertSeatsTask extends AsyncTask<Object, Integer, Long> {
        @Override
        protected Long doInBackground(Object... params) {

            // re stays -1 unless doDownload returns without throwing, and the finally block turns
            // any non-zero result into a failure.
            long re = -1;
            isDownloadFail = false;
            try {
                Log.d("test", "doDownload");
                DownloadHelper.getInstance(MainActivity.this).doDownload(Constants.CONCERT_SEATS_URL, "cravity_current.json");

                re = 0;


            }
            catch(Exception e) {
                e.printStackTrace();
                isDownloadFail = true;
            } finally {
                if(re != 0) {
                    isDownloadFail = true;
                }
            }

            return re;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {


        }

        /**
         * Runs on the UI thread. It closes the overlay if the two seconds have passed, otherwise
         * the timer closes it.
         */
        @Override
        protected void onPostExecute(Long result) {
            isDownloadEnd = true;
            if(isTwoSecond) {
                LinearLayout downloadView = findViewById(R.id.downloadView);
                downloadView.setVisibility(View.GONE);

                if(isDownloadFail)
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), MainActivity.this);

            }

            // The seat version is stored only after a successful download, so a failed one is
            // tried again on the next connection.
            if(isDownloadFail == false) {
                GeneralHelper.getInstance(MainActivity.this).setSeatFileVersion(mNewSeatFileVersion);
                Log.d("test", "setControlDataZero C5_STATE_NEW_JSON_SEAT ");
                setControlDataZero(C5_STATE_NEW_JSON_SEAT);
            } else {
                Log.d("test", "getControlData 11 ");
                getControlData();
            }
        }
    }

    /**
     * Checks the link and the network before asking the server about firmware, showing an alert
     * and stopping at the first one that is missing.
     */
    public void updateFirmware(){
        if(isConnected == false) {
            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this);
            return;
        }

        if(MainActivity.getWhatKindOfNetwork(MainActivity.this) == false){
            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FAILED_NETWORK);
            showAlertView(strTitle, strContent, MainActivity.this);
            return;
        }

        checkVersion();
    }

    /**
     * The lighting commands below return silently when not connected. Each one fills the leading
     * bytes of value with a fixed frame and writes it through leService without waiting for a
     * reply.
     */
    public void doLedOff(View view) {
        if(isConnected == false) return;

        value[0] = -1;
        value[1] = -94;
        value[2] = -1;
        leService.writeRXCharacteristic(value);
    }

    /**
     * Sends two frames one after the other from the same buffer: a color-and-mode frame, then a
     * brightness frame with value 10.
     */
    public void doLedOn(View view) {
        if(isConnected == false) return;

        value[0] = -1;
        value[1] = -91;
        value[2] = 2;
        value[3] = 0;
        value[4] = 1;
        value[5] = -1;
        leService.writeRXCharacteristic(value);

        value[0] = -1;
        value[1] = -93;
        value[2] = 1;
        value[3] = 10;
        value[4] = -1;
        leService.writeRXCharacteristic(value);
    }

    /**
     * The mode commands share one five-byte layout and differ only in byte 3: 1 for party, 2 for
     * therapy, 4 for candle, 5 for two colors and 6 for rainbow.
     */
    public void doParty(View view) {
        if(isConnected == false) return;

        value[0] = -1;
        value[1] = -92;
        value[2] = 1;
        value[3] = 1;
        value[4] = -1;
        leService.writeRXCharacteristic(value);
    }

    public void doTherapy(View view) {
        if(isConnected == false) return;

        value[0] = -1;
        value[1] = -92;
        value[2] = 1;
        value[3] = 2;
        value[4] = -1;
        leService.writeRXCharacteristic(value);
    }

    public void doTwoColor(View view) {
        if(isConnected == false) return;

        value[0] = -1;
        value[1] = -92;
        value[2] = 1;
        value[3] = 5;
        value[4] = -1;
        leService.writeRXCharacteristic(value);
    }

    public void doCandle(View view) {
        if(isConnected == false) return;

        value[0] = -1;
        value[1] = -92;
        value[2] = 1;
        value[3] = 4;
        value[4] = -1;
        leService.writeRXCharacteristic(value);
    }

    public void doRainbow(View view) {
        if(isConnected == false) return;

        value[0] = -1;
        value[1] = -92;
        value[2] = 1;
        value[3] = 6;
        value[4] = -1;
        leService.writeRXCharacteristic(value);

    }

    /**
     * The color is cast to byte, so values above 127 wrap. For example 200 is stored as -56 with
     * the same bit pattern.
     */
    public void doColor(int color) {
        if(isConnected == false) return;

        value[0] = -1;
        value[1] = -91;
        value[2] = 2;
        value[3] = (byte)color;
        value[4] = 1;
        value[5] = -1;
        leService.writeRXCharacteristic(value);
    }

    /**
     * Each channel is cast to byte before being written, so the usual 0 to 255 range keeps its bit
     * pattern.
     */
    public void doRGB(int red, int green, int blue) {
        if(isConnected == false) return;

        value[0] = -1;
        value[1] = -87;
        value[2] = 3;
        value[3] = (byte) red;
        value[4] = (byte) green;
        value[5] = (byte) blue;
        value[6] = -1;
        leService.writeRXCharacteristic(value);
    }

    /**
     * Called from the brightness slider and from IoT "bright" events. The value is cast to byte
     * like the color.
     */
    public void doBrightness(int brightness) {
        if(isConnected == false) return;

        value[0] = -1;
        value[1] = -93;
        value[2] = 1;
        value[3] = (byte)brightness;
        value[4] = -1;
        leService.writeRXCharacteristic(value);
    }

    public void doBack(View view) {
        onBackPressed();
    }

    /**
     * Without a link the button opens the connect screen. Otherwise it toggles the control sheet
     * with the animated restyling.
     */
    public void doControlView(View view) {
        if(isConnected == false) {
            openConnectActivity();
            return;
        }

        if(isOpenControlView) {
            closeControlView(true);
        } else {
            openControlView(true);
        }
    }

    /**
     * Opening the menu closes the control sheet first, so both are never open at once.
     */
    public void doLeftView(View view) {
        if(isOpenLeftView) {
            closeLeftView(250);
        } else {
            if(isOpenControlView) {
                closeControlView(true);
            }
            openLeftView(250);
        }
    }

    /**
     * Tries the YouTube app first and falls back to any app that can view the URL if the app is
     * not installed.
     */
    public void doYoutube(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(GeneralHelper.getInstance(this).getYoutubeUrl()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(GeneralHelper.getInstance(this).getYoutubeUrl()));
            startActivity(intent);
        }
    }

    /**
     * Without a link it offers the connect screen. Otherwise it requests the battery level, which
     * returns as ACTION_BATTERY_RESIDUAL and is shown in an alert.
     */
    public void doBattery(View view) {
        if(isConnected == false) {
            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openConnectActivity();
                }
            });
            return;
        }

        value[0] = -1;
        value[1] = -78;
        value[2] = 0;
        value[3] = -1;
        leService.writeRXCharacteristic(value);
    }

    /**
     * Writes the reset frame only while connected. Otherwise the user is told to connect first.
     */
    public void doCheerbongReset() {
        if(isConnected == false) {
            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this);
            return;
        }

        value[0] = -1;
        value[1] = -77;
        value[2] = 0;
        value[3] = -1;
        leService.writeRXCharacteristic(value);
    }

    public void doFirmware(View view) {
        updateFirmware();
    }

    /**
     * Shows the overlay and starts the three-stage read: C6, then C8 and CA, each requested by the
     * receiver after the previous reply arrives.
     */
    private void getControlData() {
        LinearLayout downloadView = findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);

        getControlDataC6();
    }

    /**
     * Writes the first read request 500 ms later. The reply arrives as
     * ACTION_REQUEST_INTERACTIVE_DATA_C6 and starts the next stage.
     */
    private void getControlDataC6() {
        if(isConnected == false) {
            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this);
        }else {
            if(mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        value[0] = -1;
                        value[1] = -58;
                        value[2] = 0;
                        value[3] = -1;
                        leService.writeRXCharacteristic(value);
                    }
                }, 500);
            }
        }
    }

    /**
     * Second read stage, sent 500 ms after the C6 reply. It needs mInteractiveData already holding
     * the C6 values it will append to.
     */
    private void getControlDataC8() {
        if(isConnected == false) {
            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this);
        }else {
            if(mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        value[0] = -1;
                        value[1] = -56;
                        value[2] = 0;
                        value[3] = -1;
                        leService.writeRXCharacteristic(value);
                    }
                }, 500);
            }
        }
    }

    /**
     * Last read stage. Its reply triggers the comparison with the saved concert data.
     */
    private void getControlDataCA() {
        if(isConnected == false) {
            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this);
        }else {
            if(mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        value[0] = -1;
                        value[1] = -54;
                        value[2] = 0;
                        value[3] = -1;
                        leService.writeRXCharacteristic(value);
                    }
                }, 500);
            }
        }
    }

    // 로딩 화면을 띄우고 상태를 저장한 뒤 C5 쓰기부터 시작한다
    private void setControlDataZero(int state) {
        LinearLayout downloadView = findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        TextView textView = downloadView.findViewById(R.id.mTextView);
        textView.setText(R.string.kSTRING_WAIT_PLEASE);

        // The state must be set before the first write, because the C5 and C7 replies read it to
        // decide whether to continue the chain.
        mC5state = state;

        setControlDataZeroC5();
    }

    /**
     * Sends the first write stage 500 ms later. Without a link it hides the overlay and alerts, so
     * the chain stops here.
     */
    private void setControlDataZeroC5() {
        if(isConnected == false) {
            LinearLayout downloadView = findViewById(R.id.downloadView);
            downloadView.setVisibility(View.GONE);

            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this);
        }else {
            LinearLayout downloadView = findViewById(R.id.downloadView);
            downloadView.setVisibility(View.VISIBLE);
            TextView textView = downloadView.findViewById(R.id.mTextView);
            textView.setText(R.string.kSTRING_WAIT_PLEASE);

            if(mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = new byte[]{};
                        leService.writeRXCharacteristic(data);

                        Log.d("data c5", "data send!");
                    }
                }, 500);
            }
        }
    }

    /**
     * Second write stage, sent after the C5 reply when a write sequence is active.
     */
    private void setControlDataZeroC7() {
        if(isConnected == false) {
            LinearLayout downloadView = findViewById(R.id.downloadView);
            downloadView.setVisibility(View.GONE);

            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this);
        }else {
            LinearLayout downloadView = findViewById(R.id.downloadView);
            downloadView.setVisibility(View.VISIBLE);
            TextView textView = downloadView.findViewById(R.id.mTextView);
            textView.setText(R.string.kSTRING_WAIT_PLEASE);

            if(mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = new byte[]{};
                        leService.writeRXCharacteristic(data);

                        Log.d("data c7", "data send!");
                    }
                }, 500);
            }
        }
    }

    /**
     * Last write stage. Its reply shows the success dialog and resets mC5state.
     */
    private void setControlDataZeroC9() {
        if(isConnected == false) {
            LinearLayout downloadView = findViewById(R.id.downloadView);
            downloadView.setVisibility(View.GONE);

            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this);
        }else {
            LinearLayout downloadView = findViewById(R.id.downloadView);
            downloadView.setVisibility(View.VISIBLE);
            TextView textView = downloadView.findViewById(R.id.mTextView);
            textView.setText(R.string.kSTRING_WAIT_PLEASE);

            if(mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = new byte[]{};
                        leService.writeRXCharacteristic(data);

                        Log.d("data c9", "data send!");
                    }
                }, 500);
            }
        }
    }

    /**
     * Needs a link, otherwise it offers the connect screen. With a link the stored concert date
     * chooses the place screen.
     */
    public void doPlace(){
        if(isConnected == false) {
            String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
            String strContent = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(strTitle, strContent, MainActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openConnectActivity();
                }
            });
            return;
        }

        String selectedConcertDate = GeneralHelper.from(this).getConcertDate();

        openPlaceActivity(selectedConcertDate);
    }

    /**
     * Passes the factory-initialize flag to this one ConnectActivity launch and then clears it.
     * The result comes back under RESULT_ACTIVITY_CONNECT.
     */
    public void openConnectActivity() {
        Intent i = new Intent(this, ConnectActivity.class);
        i.putExtra("", mIsFactoryFirmwareInitializing);

        startActivityForResult(i, RESULT_ACTIVITY_CONNECT);

        mIsFactoryFirmwareInitializing = false;
    }

    /**
     * A null address starts nothing, but the initialize flag is cleared in either case.
     */
    public void openConnectActivity(String address) {
        if (address != null) {
            Intent i = new Intent(MainActivity.this, ConnectActivity.class);
            i.putExtra("REQUEST_DEVICE_ADDRESS", address);
            i.putExtra("", mIsFactoryFirmwareInitializing);
            startActivityForResult(i, RESULT_ACTIVITY_CONNECT);
        }
        mIsFactoryFirmwareInitializing = false;
    }

    public void openSkinActivity() {
        startActivity(new Intent(MainActivity.this, SkinActivity.class));
    }

    /**
     * QnA and Settings share request code 11. A RESULT_OK from either starts the factory
     * initialize flow in onActivityResult.
     */
    public void openQnaActivity() {
        startActivityForResult(new Intent(MainActivity.this, QnAActivity.class), 11);
    }

    public void openSettingsActivity() {
        startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 11);
    }

    /**
     * With no stored date, the QR setting picks between PlaceActivity and StadiumActivity. With
     * one, PlaceResultActivity opens with hasBarcode set.
     */
    public void openPlaceActivity(String barcode) {
        if(TextUtils.isEmpty(barcode)) {
            if (GeneralHelper.getInstance(this).getAppUseQRcode() == 1) {
                startActivity(new Intent(MainActivity.this, PlaceActivity.class));
            } else {
                startActivity(new Intent(MainActivity.this, StadiumActivity.class));
            }
        } else {
            Intent intent = new Intent(MainActivity.this, PlaceResultActivity.class);
            intent.putExtra("hasBarcode", true);
            startActivity(intent);
        }
    }

    /**
     * Sends child results onward. Code 530 is the Play update flow, RESULT_ACTIVITY_CONNECT is the
     * connect screen, and 11 is QnA or Settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed update removes the listener and runs the whole update check again,
        // which creates a new manager.
        if (requestCode == 530) {
            if (resultCode != RESULT_OK) {
                L.d("Update flow failed! Result code: " + resultCode);
                // If the update is cancelled or fails,
                // you can request to start the update again.
                unregisterInstallStateUpdListener();

                checkInAppUpdate();
            }

        } else if (requestCode == RESULT_ACTIVITY_CONNECT) {
            Log.d("test", "[MainActivity]onActivityResult OK");

            if (resultCode == RESULT_OK) {
                Log.d("test", "onActivityResult RESULT_OK");

                // Without a network the background version check cannot run, so isConnectedFully
                // stays false and the method returns after the alert.
                if(getWhatKindOfNetwork(MainActivity.this) == false){
                    String strTitle = getString(R.string.kSTRING_ALERT_TITLE);
                    String strContent = getString(R.string.kSTRING_ALERT_FAILED_NETWORK);
                    showAlertView(strTitle, strContent, MainActivity.this);
                    return;
                }

                // Set before the version check so IoT events can drive the device while the
                // downloads and control-data checks run.
                isConnectedFully = true;
                doBackgroundVersionCheck();

            }else if(resultCode == ConnectActivity.RESULT_FIRMWARE_INITIALIZE) {
                // ConnectActivity asked for a factory initialize, so the initialize firmware is
                // fetched from the server.
                FirmwareInitializeStart();
            } else {
                Log.d("test", "onActivityResult FAIL");
            }

        } else if (requestCode == 11) {
            Log.d("test", "RESULT_ACTIVITY_QNA");

            if(resultCode == RESULT_OK){
                if(isConnected){
                    FirmwareInitializeStart();
                } else {
                    // Without a link, the flag rides on the next ConnectActivity launch so the
                    // connection can lead into the factory initialize.
                    mIsFactoryFirmwareInitializing = true;

                    final String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();
                    if (lastDeviceAddress != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                        builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openConnectActivity(lastDeviceAddress);
                                    }
                                })
                                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openConnectActivity();
                                    }
                                });
                        AlertDialog alert = builder.create();

                        alert.show();
                    } else {
                        openConnectActivity();
                    }
                }

            }
        }
    }
}
