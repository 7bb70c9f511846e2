/*
 * Exercises MainActivity's start-up against the test server. The tests cover the splash, picking
 * or reusing a concert server, the settings answer that leads to the permission guide, the
 * Bluetooth and location prompts, the network-failure dialog, and the YouTube and Back buttons.
 * Each test registers its answers on the rule before the activity is built. It then idles past the
 * three-second start-up step and waits for the dialog or activity that step leads to. Server URLs
 * live in static Constants fields and the chosen concert in GeneralHelper, so tests assert on
 * both.
 */
package com.gallavik.cravity;

import static com.gallavik.cravity.AppTestHelper.click;
import static com.gallavik.cravity.AppTestHelper.findByText;
import static com.gallavik.cravity.AppTestHelper.idle;
import static com.gallavik.cravity.AppTestHelper.settings;
import static com.gallavik.cravity.AppTestHelper.waitFor;
import static com.gallavik.cravity.AppTestHelper.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.cravity.Base.Constants;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.Main.MainActivity;
import com.gallavik.cravity.Permission.PermissionGuideActivity;
import com.gallavik.cravity.Splash.SplashActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// The start, the concert server choice, the server settings, YouTube and back.
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    @Rule
    public final AppTestHelper server = new AppTestHelper();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppTestHelper.bindBleService();
    }

    /**
     * Also takes the splash off the queue of started activities, so later reads see only what
     * start-up starts after it.
     */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        return main;
    }

    /**
     * Peeks without taking until an activity has been started, then takes that one.
     */
    private static Intent waitForStarted(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void startShowsTheSplashOverTheMainScreenUntilItClosesByItself() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        Intent splashIntent = shadowOf(main).getNextStartedActivity();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        assertFalse(splash.isFinishing());
        // The splash closes itself within 1.5 seconds, with no input.
        idle(1500);
        assertTrue(splash.isFinishing());

        assertEquals("Not connected", ((TextView) main.findViewById(R.id.main_controltitleview)).getText().toString());
        ListView menu = main.findViewById(R.id.left_listview);
        // Before any connection, the menu has six items and the first one offers to connect.
        assertEquals(6, menu.getAdapter().getCount());
        assertEquals("Connect", menu.getAdapter().getItem(0));
        View controlView = main.findViewById(R.id.control_layout);
        View baseView = main.findViewById(R.id.base_layout);
        // While closed, the panel shows only its top strip: its Y is the base height minus that
        // strip's height.
        assertEquals(baseView.getHeight() - main.findViewById(R.id.control_top_layout).getHeight(), controlView.getY(), 0.5);
    }

    @Test
    public void theChosenConcertSwitchesEveryServerUrlAndIsSaved() throws Exception {
        // Two concerts are offered: Seoul at the server root and Tokyo under /tokyo. Choosing
        // Tokyo therefore shows up in every URL built from the server address.
        server.answer("/api/v1/concert/schedules", "{\"schedules\": [{\"name\": \"Seoul\", \"url\": \"" + server.url
                + "\"}, {\"name\": \"Tokyo\", \"url\": \"" + server.url + "/tokyo\"}]}");
        server.answer("/tokyo/api/v1/app/setting", settings(1, 0, 0));
        MainActivity main = startMain();
        idle(3000);

        // With no concert saved, the first dialog leads to the list. Picking index 1 and
        // confirming brings a dialog titled with that concert's name.
        AlertDialog unpicked = waitForDialog(null);
        click(unpicked, DialogInterface.BUTTON_POSITIVE);
        AlertDialog list = waitForDialog(unpicked);
        assertEquals(2, shadowOf(list).getItems().length);
        shadowOf(list).clickOnItem(1);
        click(list, DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = waitForDialog(list);
        assertEquals("Tokyo", shadowOf(confirm).getTitle().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        String tokyo = server.url + "/tokyo";
        // The choice rebuilds every server-derived constant from the chosen address. It also saves
        // the name and address, which a later start offers to reuse.
        assertEquals(tokyo, Constants.MAIN_SERVER);
        assertEquals(tokyo + "/api/v1/seats/search/current", Constants.CONCERT_SEATS_URL);
        assertEquals(tokyo + "/downloads/firmware/", Constants.FIRMWARE_SERVER_URL);
        assertEquals(tokyo + "/downloads/memberskin/background/", Constants.MEMBERIMAGE_BACKGROUND_URL);
        GeneralHelper helper = GeneralHelper.getInstance(context);
        assertEquals("Tokyo", helper.getSelectConcertStadiumName());
        assertEquals(tokyo, helper.getSelectConcertStadiumServerAddr());
        // The YouTube URL arrives with the settings answer after the choice, so the test waits for
        // it instead of reading it at once.
        waitFor(() -> helper.getYoutubeUrl().length() > 0);
        assertEquals("https://www.youtube.com/c/test", helper.getYoutubeUrl());

        main.finish();
        // Finishing the activity must unbind exactly one service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aSavedConcertIsReusedAndItsSettingsLeadToThePermissionGuide() throws Exception {
        String tokyo = server.url + "/tokyo";
        GeneralHelper helper = GeneralHelper.getInstance(context);
        // With a name and address already saved, start-up offers them in a dialog titled with the
        // name instead of showing the list.
        helper.setSelectConcertStadiumName("Tokyo");
        helper.setSelectConcertStadiumServerAddr(tokyo);
        server.answer("/tokyo/api/v1/app/setting", settings(1, 0, 0));
        MainActivity main = startMain();
        idle(3000);

        AlertDialog reuse = waitForDialog(null);
        assertEquals("Tokyo", shadowOf(reuse).getTitle().toString());
        click(reuse, DialogInterface.BUTTON_POSITIVE);
        // Accepting rebuilds the API base from the saved address with /api/v1/ appended.
        assertEquals(tokyo + "/api/v1/", Constants.MAIN_SERVER_BASEAPI_URL);

        Intent guide = waitForStarted(main);
        assertEquals(PermissionGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("https://www.youtube.com/c/test", helper.getYoutubeUrl());
        assertEquals(Constants.POSTER_CURRENT_URL, shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.control_top_layout).getVisibility());

        PermissionGuideActivity guideActivity = Robolectric.buildActivity(PermissionGuideActivity.class, guide).setup().get();
        assertEquals("file:///android_asset/html/aos_access_right_eng.html",
                shadowOf((WebView) guideActivity.findViewById(R.id.permission_webview)).getLastLoadedUrl());
        findByText(guideActivity.getWindow().getDecorView(), "Agree").performClick();
        // Agreeing stores 1, the same value that bluetoothOffAsksToEnableIt presets so that
        // start-up moves past the guide.
        assertEquals(1, helper.getAgreeLocalPermissionGuide());
        assertEquals(Activity.RESULT_OK, shadowOf(guideActivity).getResultCode());
        assertTrue(guideActivity.isFinishing());
    }

    @Test
    public void anEmptyListFallsBackToTheFrontServerAndItsSettings() throws Exception {
        // Called on an instance that was never started, to move the static server constants
        // elsewhere first. The empty list must then bring them back to the test server's root.
        new MainActivity().SetServerUrl(server.url + "/elsewhere");
        server.answer("/api/v1/concert/schedules", "{\"schedules\": []}");
        server.answer("/api/v1/app/setting", settings(0, 1, 0));
        MainActivity main = startMain();
        idle(3000);

        ViewGroup poster = main.findViewById(R.id.poster_layout);
        waitFor(() -> poster.getChildCount() == 0);
        assertEquals(0, poster.getChildCount());
        assertEquals(server.url, Constants.MAIN_SERVER);
        // With no concert chosen, the saved name is empty and the saved address is the front
        // server.
        assertEquals("", GeneralHelper.getInstance(context).getSelectConcertStadiumName());
        assertEquals(server.url, GeneralHelper.getInstance(context).getSelectConcertStadiumServerAddr());
        assertEquals(View.VISIBLE, main.findViewById(R.id.control_top_layout).getVisibility());
    }

    @Test
    public void theInAppUpdateCheckAnswersNoUpdateThenLocationPermissionIsAskedFor() throws Exception {
        // Bluetooth and the network location provider are switched on before start-up. In this
        // state start-up shows the location-permission guide.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        server.answer("/api/v1/concert/schedules", "{\"schedules\": []}");
        server.answer("/api/v1/app/setting", settings(1, 1, 1));
        MainActivity main = startMain();
        idle(3000);

        AlertDialog guide = waitForDialog(null);
        assertEquals("Please allow location access to find the light stick.", shadowOf(guide).getMessage().toString());
        // The in-app update value from the settings answer has been stored by the time the guide
        // shows.
        assertEquals(1, GeneralHelper.getInstance(context).getAppUseInAppUpdate());
        click(guide, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records a permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndLocationOffAsksForTheSetting() throws Exception {
        GeneralHelper.getInstance(context).setAgreeLocalPermissionGuide(1);
        server.answer("/api/v1/concert/schedules", "{\"schedules\": []}");
        server.answer("/api/v1/app/setting", settings(1, 1, 0));
        MainActivity main = startMain();
        idle(3000);
        // Bluetooth is still off here, so start-up asks to enable it through an activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, waitForStarted(main).getAction());

        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Reruns the start-up step directly with Bluetooth on and location off, without building
        // another activity.
        main.StartUpServer();
        AlertDialog location = waitForDialog(null);
        assertEquals("Please turn on location to find the light stick.", shadowOf(location).getMessage().toString());
    }

    @Test
    public void aNetworkFailureShowsTheFailureDialog() throws Exception {
        // No answers are registered for this test, so start-up's requests fail.
        startMain();
        idle(3000);

        AlertDialog failure = waitForDialog(null);
        assertNotNull(failure);
        assertEquals("The network connection failed. Please check your network and try again.", shadowOf(failure).getMessage().toString());
    }

    @Test
    public void youtubeOpensTheSavedUrlAndBackGoesHome() throws Exception {
        GeneralHelper.getInstance(context).setYoutubeUrl("https://www.youtube.com/c/test");
        MainActivity main = startMain();
        View root = main.getWindow().getDecorView();

        // Opens the saved URL in the YouTube app, which is targeted by its package.
        findByText(root, "YouTube").performClick();
        Intent youtube = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("https://www.youtube.com/c/test", youtube.getDataString());

        // Back sends a HOME intent and leaves the activity running instead of finishing it.
        findByText(root, "Back").performClick();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }
}
