/*
 * Covers the firmware paths: the version check from the side list or after connecting opens
 * UpdateActivity with the server's file. The update screen downloads the file and hands it to
 * DfuService, then follows its progress broadcasts. QnA and Settings lead Main to offer the
 * factory initialisation. Tests drive Main's side list and pass activity results back by hand.
 * nextStarted skips the other activities Main starts on the way, since the order of that queue is
 * not what is checked.
 */
package com.gallavik.cravity;

import static com.gallavik.cravity.AppTestHelper.click;
import static com.gallavik.cravity.AppTestHelper.findByText;
import static com.gallavik.cravity.AppTestHelper.idle;
import static com.gallavik.cravity.AppTestHelper.waitFor;
import static com.gallavik.cravity.AppTestHelper.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallavik.cravity.Connect.ConnectActivity;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.Main.MainActivity;
import com.gallavik.cravity.QnA.QnAActivity;
import com.gallavik.cravity.Settings.SettingsActivity;
import com.gallavik.cravity.Update.DfuService;
import com.gallavik.cravity.Update.UpdateActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import no.nordicsemi.android.dfu.DfuBaseService;

// The firmware update, the factory firmware initialisation, QnA and Settings.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Version 1.2 differs from the 2.7 that Stick answers when asked for its firmware, so this
     * answer asks for an update. Replacing the version with 2.7 makes it match.
     */
    private static final String FIRMWARE = "{\"version\": \"1.2\", \"name\": \"fw.zip\", \"path\": \"v12/fw.zip\"}";
    @Rule
    public final AppTestHelper server = new AppTestHelper();
    private Context context;
    private Stick stick;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        stick = new Stick();
        GeneralHelper.getInstance(context).setSeatFileVersion("1");
    }

    private static Intent nextStarted(Activity activity, Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent.getComponent() == null || intent.getComponent().getClassName().equals(type.getName()) == false);
        return intent;
    }

    @Test
    public void theFirmwareRowOpensTheUpdateWithTheServersFile() throws Exception {
        server.answer("/api/v1/firmware/version", FIRMWARE.replace("1.2", "2.7"));
        MainActivity main = server.connectedMain(stick);
        shadowOf((ListView) main.findViewById(R.id.left_listview)).performItemClick(3);
        // With the matching version no dialog appears, and three seconds later the stick's
        // connection is still open.
        idle(3000);
        assertFalse(shadowOf(stick.gatt).isClosed());
        server.answer("/api/v1/firmware/version", FIRMWARE);
        shadowOf((ListView) main.findViewById(R.id.left_listview)).performItemClick(3);
        click(waitForMessage("A new firmware is available for the light stick. Update now?"), DialogInterface.BUTTON_POSITIVE);

        Intent update = nextStarted(main, UpdateActivity.class);
        assertEquals("fw.zip", update.getStringExtra("FIRMWARE_FILE_NAME"));
        assertEquals("v12/fw.zip", update.getStringExtra("FIRMWARE_FILE_PATH"));
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        // The version line stays empty when the intent carries no version extras.
        assertEquals("", ((TextView) activity.findViewById(R.id.update_version_textview)).getText().toString());
    }

    @Test
    public void aDifferentFirmwareAfterConnectingAsksForTheUpdateWithBothVersions() throws Exception {
        // The app settings with their 2.7 replaced by 1.2, together with the server's 1.2
        // firmware. The stick reports 2.7, so the update is offered right after connecting with
        // both versions passed on.
        server.answer("/api/v1/app/setting", AppTestHelper.settings(1, 1, 0).replace("2.7", "1.2"));
        server.answer("/api/v1/firmware/version", FIRMWARE);
        MainActivity main = server.connectedMain(stick);
        click(waitForMessage("A new firmware is available for the light stick. Update now?"), DialogInterface.BUTTON_POSITIVE);

        Intent update = nextStarted(main, UpdateActivity.class);
        assertEquals("2.7", update.getStringExtra("FIRMWARE_OLD_VER"));
        assertEquals("1.2", update.getStringExtra("FIRMWARE_NEW_VER"));
    }

    @Test
    public void theUpdateDownloadsTheFileAndTransfersItToTheLastStick() throws Exception {
        // The firmware bytes come from a zip file on disk, served under the path the intent names.
        server.answers.put("/downloads/firmware/v12/fw.zip", Files.readAllBytes(Paths.get("stubs/server/downloads/firmware/cravity_firmware_1_2.zip")));
        // UpdateActivity sends the file to the last stored device, so its address must be set
        // first.
        GeneralHelper.getInstance(context).setLastDevice(Stick.ADDRESS);
        Intent intent = new Intent(context, UpdateActivity.class).putExtra("FIRMWARE_FILE_NAME", "fw.zip")
                .putExtra("FIRMWARE_FILE_PATH", "v12/fw.zip").putExtra("FIRMWARE_OLD_VER", "1.0").putExtra("FIRMWARE_NEW_VER", "1.2");
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        assertEquals("Current version: 1.0\nNew version: 1.2", ((TextView) update.findViewById(R.id.update_version_textview)).getText().toString());

        // The DFU service is started only after the download, so the started-service queue is
        // polled.
        waitFor(() -> shadowOf(update).peekNextStartedService() != null);
        Intent dfu = shadowOf(update).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(Stick.ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The file is saved in the app's files directory under the given name and passed to DFU by
        // that path.
        assertEquals(new File(context.getFilesDir(), "fw.zip").getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertTrue(new File(context.getFilesDir(), "fw.zip").length() > 0);

        // Progress arrives as local broadcasts with the device address; 40 sets the bar to 40.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, 40).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, Stick.ADDRESS));
        idle(100);
        assertEquals(40, ((ProgressBar) update.findViewById(R.id.update_progressbar)).getProgress());
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, Stick.ADDRESS));
        click(waitForMessage("The firmware update is complete."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(update.isFinishing());

        // Copies the intent with its extras and points it at a path the server does not serve.
        Intent missing = new Intent(intent).putExtra("FIRMWARE_FILE_PATH", "missing.zip");
        UpdateActivity failed = Robolectric.buildActivity(UpdateActivity.class, missing).setup().get();
        click(waitForMessage("The firmware download failed."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void qnaAsksConnectedMainForTheFactoryInitialisation() throws Exception {
        server.answer("/api/v1/firmware/initialize", "{\"version\": \"1.0\", \"name\": \"init.zip\", \"path\": \"init.zip\"}");
        MainActivity main = server.connectedMain(stick);
        shadowOf((ListView) main.findViewById(R.id.left_listview)).performItemClick(4);
        Intent qnaIntent = nextStarted(main, QnAActivity.class);
        QnAActivity qna = Robolectric.buildActivity(QnAActivity.class, qnaIntent).setup().get();
        qna.findViewById(R.id.qna_init_button).performClick();
        // The QnA init button only sets RESULT_OK; Main acts on it when the result is passed back
        // below.
        assertEquals(Activity.RESULT_OK, shadowOf(qna).getResultCode());

        shadowOf(main).receiveResult(qnaIntent, Activity.RESULT_OK, null);
        click(waitForMessage("Initialise the light stick's firmware to the factory version?"), DialogInterface.BUTTON_POSITIVE);
        Intent update = nextStarted(main, UpdateActivity.class);
        // The update intent carries the initialisation flag and the file and version from the
        // initialize answer.
        assertTrue(update.getBooleanExtra("", false));
        assertEquals("init.zip", update.getStringExtra("FIRMWARE_FILE_NAME"));
        assertEquals("1.0", update.getStringExtra("FIRMWARE_NEW_VER"));
    }

    @Test
    public void settingsWhileDisconnectedConnectsFirstWithTheInitialisationFlag() throws Exception {
        server.answer("/api/v1/firmware/initialize", "{\"version\": \"1.0\", \"name\": \"init.zip\", \"path\": \"init.zip\"}");
        // Main without a stick, so Settings' result makes Main start ConnectActivity first,
        // flagged for initialisation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.left_listview)).performItemClick(5);
        Intent settings = nextStarted(main, SettingsActivity.class);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);

        Intent connect = nextStarted(main, ConnectActivity.class);
        assertTrue(connect.getBooleanExtra("", false));
        // ConnectActivity's own result code is what makes Main ask about the initialisation after
        // connecting.
        shadowOf(main).receiveResult(connect, ConnectActivity.RESULT_FIRMWARE_INITIALIZE, null);
        assertTrue(waitForMessage("Initialise the light stick's firmware to the factory version?").isShowing());
    }

    @Test
    public void settingsShowsThePagesMainSavedButNoInitialisationUnlessAllowed() {
        // Main is built first so the values it saves are there for Settings.
        Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The initialisation button stays hidden in this setup.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_init_button).getVisibility());

        WebView page = settings.findViewById(R.id.settings_webview);
        findByText(settings.getWindow().getDecorView(), "Open-source licences").performClick();
        // Each text link loads its bundled HTML page from the app's assets into the one WebView.
        assertEquals("file:///android_asset/html/aos_open_source.html", shadowOf(page).getLastLoadedUrl());
        findByText(settings.getWindow().getDecorView(), "Permission guide").performClick();
        assertEquals("file:///android_asset/html/aos_access_right_eng.html", shadowOf(page).getLastLoadedUrl());
    }
}
