package com.gallavik.cravity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavik.cravity.Base.Constants;
import com.gallavik.cravity.Common.Service.BLEService;
import com.gallavik.cravity.Connect.ConnectActivity;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.Main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

// Shared by the tests, as a rule: a local HTTP server whose answers each test gives (any other path fails
// with 404 and a JSON error), and waits that let the
// main looper and the app's network threads run.
public class AppTestHelper extends ExternalResource {
    public final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    public HttpServer server;
    public String url;

    // Before each test: the server starts and the app's server settings point at it.
    @Override
    protected void before() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            int status = body == null ? 404 : 200;
            if (body == null) {
                body = "{\"error\": \"not found\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        Constants.FRONT_SERVER = url;
        Constants.POSTER_IMAGE_URL = url + "/downloads/poster/";
        Constants.POSTER_CURRENT_URL = url + "/poster/current.html";
        new MainActivity().SetServerUrl(url);
    }

    // The JSON of the app setting answer, with the values that steer the start-up flow.
    public static String settings(int appUsePoster, int appUseLightControl, int minimumUpdate) {
        return "{\"firmwareVersion\": \"2.7\", \"seatFileVersion\": \"1\", \"appUseQRcode\": 0,"
                + " \"appUseLightControl\": " + appUseLightControl + ", \"mainSkinVersion\": \"1\","
                + " \"memberSkinVersion\": \"1\", \"youtubeUrl\": \"https://www.youtube.com/c/test\","
                + " \"androidAppStoreUrl\": \"market://details?id=com.gallavik.cravity\", \"appUseFirmwareInit\": 1,"
                + " \"minimumUpdate\": " + minimumUpdate + ", \"appUsePoster\": " + appUsePoster + ", \"posterVersion\": \"1\"}";
    }

    // Binds a real BLEService for MainActivity's bindService, as the system would.
    public static BLEService bindBleService() {
        BLEService service = Robolectric.setupService(BLEService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(null));
        return service;
    }

    // The first view under root that shows the text.
    public static View findByText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void answer(String path, String body) {
        answers.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    // Serves a file of the stand-in server's data at its own path.
    public void serveStub(String path) throws IOException {
        answers.put(path, Files.readAllBytes(Paths.get("stubs/server" + path)));
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    // Main after a start with no concert list (unless the test answers otherwise), reconnected to the stick by its saved address: the
    // reconnect dialog, Yes, ConnectActivity by address, connected.
    public MainActivity connectedMain(Stick stick) throws Exception {
        answers.putIfAbsent("/api/v1/concert/schedules", "{\"schedules\": []}".getBytes(StandardCharsets.UTF_8));
        answers.putIfAbsent("/api/v1/app/setting", settings(1, 1, 0).getBytes(StandardCharsets.UTF_8));
        GeneralHelper helper = GeneralHelper.from(RuntimeEnvironment.getApplication());
        helper.setAgreeLocalPermissionGuide(1);
        helper.setLastDevice(Stick.ADDRESS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        idle(3000);
        click(waitForMessage("Connect again to the last light stick?"), DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        while (request.getComponent() == null || request.getComponent().getClassName().equals(ConnectActivity.class.getName()) == false) {
            request = shadowOf(main).getNextStartedActivityForResult().intent;
        }
        assertEquals(Stick.ADDRESS, request.getStringExtra("REQUEST_DEVICE_ADDRESS"));

        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, request).setup().get();
        stick.acceptConnection();
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        idle(300);
        return main;
    }

    // Runs the main looper for ms of its clock, giving the network threads real time as well.
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    // Runs the main looper until the condition holds, for 10 s of real time at most.
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (condition.getAsBoolean() == false && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    // Waits for a dialog other than the given one to be showing, and returns it.
    public static AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
        waitFor(() -> latestDialog() != null && latestDialog() != previous && latestDialog().isShowing());
        return latestDialog();
    }

    // Waits for a showing dialog with this message, and returns it.
    public static AlertDialog waitForMessage(String message) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    // Clicks a dialog button; the dialog hands the click on through the main looper.
    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
