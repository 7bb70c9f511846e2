/*
 * Drives concert mode end to end. Each test builds a connected MainActivity, calls the web page's
 * "Android" bridge directly, and checks which URL the web view loads and which byte frames reach
 * the Stick. Concert commands go out through a mosquitto broker that the class starts once on a
 * free local port and that all tests share. setUp points the app at that broker and clears any
 * retained command an earlier test left. The last test covers the SMS and ringing broadcasts,
 * which reach the stick only while the push switch is on.
 */
package com.gallavik.cravity;

import static com.gallavik.cravity.AppTestHelper.click;
import static com.gallavik.cravity.AppTestHelper.idle;
import static com.gallavik.cravity.AppTestHelper.waitFor;
import static com.gallavik.cravity.AppTestHelper.waitForMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Switch;

import com.gallavik.cravity.Base.Constants;
import com.gallavik.cravity.Helper.AndroidBridge;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.Main.MainActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

// Concert mode through the page's bridge and a real MQTT broker (Debian's
// mosquitto on localhost), and the phone alerts.
@RunWith(RobolectricTestRunner.class)
public class ConcertTest {
    /**
     * Started once in startBroker and destroyed in stopBroker, so every test shares one broker and
     * any message it retains.
     */
    private static Process broker;
    private static String brokerUrl;
    @Rule
    public final AppTestHelper server = new AppTestHelper();
    private Stick stick;
    private MainActivity main;
    private WebView webView;

    @BeforeClass
    public static void startBroker() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed at once so that
        // mosquitto can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        brokerUrl = "tcp://127.0.0.1:" + port;
        // Polls every 100 ms until a TCP connect succeeds. The sleep sits in the update clause, so
        // it runs only after a failed try. Past ten seconds, the last connect error is rethrown
        // and the class fails.
        for (long deadline = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // Set before connectedMain builds the activity, so the app starts with the test broker's
        // URL.
        Constants.IOT_BROKER_URL = brokerUrl;
        stick = new Stick();
        GeneralHelper.from(RuntimeEnvironment.getApplication()).setSeatFileVersion("1");
        main = server.connectedMain(stick);
        idle(600);
        webView = main.findViewById(R.id.webview);
        // In MQTT, a retained message with an empty payload clears the topic's retained message,
        // so a retained "party" from an earlier test is not replayed here.
        publish("", true);
    }

    /**
     * Each message gets a fresh client with a random id. The synchronous publish at QoS 1 returns
     * after the broker acknowledges it.
     */
    private void publish(String command, boolean retained) throws Exception {
        MqttClient client = new MqttClient(brokerUrl, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        client.publish(Constants.IOT_TOPIC, command.getBytes(StandardCharsets.UTF_8), 1, retained);
        client.disconnect();
        client.close();
    }

    /**
     * Calls the object registered as "Android" the way the page's script would. It then runs the
     * main looper so that work the bridge posted is done before the caller asserts.
     */
    private void callFromPage(String data) {
        ((AndroidBridge) shadowOf(webView).getJavascriptInterface("Android")).callAndroid(data);
        shadowOf(main.getMainLooper()).idle();
    }

    /**
     * Waits until the leading bytes the stick has received equal the expected frame. It returns
     * that prefix so that a mismatch is reported by assertArrayEquals.
     */
    private byte[] waitForWrite(byte[] expected) throws InterruptedException {
        waitFor(() -> Arrays.equals(expected, Arrays.copyOf(stick.written(), expected.length)));
        return Arrays.copyOf(stick.written(), expected.length);
    }

    @Test
    public void brokerCommandsDriveTheStickInConcertModeUntilItsExit() throws Exception {
        callFromPage("enter-concert");
        assertEquals("file:///android_asset/playing.html", shadowOf(webView).getLastLoadedUrl());

        // Sent retained so that the app gets it even if it subscribes after this publish.
        publish("party", true);
        byte[] party = {-1, -92, 1, 1, -1};
        assertArrayEquals(party, waitForWrite(party));
        assertEquals("javascript:changeState('turn on')", shadowOf(webView).getLastLoadedUrl());
        // Clears the retained "party" before the next commands, which are sent unretained.
        publish("", true);
        byte[] color = {-1, -91, 2, 100, 1, -1};
        publish("color:100", false);
        assertArrayEquals(color, waitForWrite(color));
        byte[] rgb = {-1, -87, 3, 1, 2, 3, -1};
        publish("rgb:1:2:3", false);
        assertArrayEquals(rgb, waitForWrite(rgb));

        callFromPage("exit-concert");
        assertEquals(Constants.POSTER_CURRENT_URL, shadowOf(webView).getLastLoadedUrl());
        // The idles give the app time to react. "turn off" must not reach the stick after the
        // exit, so the last write must still be the rgb frame.
        idle(500);
        publish("turn off", false);
        idle(1000);
        assertArrayEquals(rgb, Arrays.copyOf(stick.written(), rgb.length));
    }

    @Test
    public void theTestConcertEntersWhileTheServerSaysTestModeAndEndsOtherwise() throws Exception {
        server.serveStub("/api/v1/poster/version");
        callFromPage("enter-test-concert");
        waitFor(() -> "file:///android_asset/playing.html".equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals("file:///android_asset/playing.html", shadowOf(webView).getLastLoadedUrl());

        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/api/v1/poster/version")), StandardCharsets.UTF_8);
        // The replacement is literal, so the stub must contain exactly that spacing for the answer
        // to change. The second entry then ends in the dialog below instead of the playing page.
        server.answer("/api/v1/poster/version", answer.replace("\"testMode\": true", "\"testMode\": false"));
        callFromPage("enter-test-concert");
        click(waitForMessage("테스트 연동이 종료되었습니다."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Constants.POSTER_CURRENT_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void phoneAlertsReachTheStickWhileTheSwitchIsOn() throws Exception {
        ((Switch) main.findViewById(R.id.main_push_switch)).setChecked(true);
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, permissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Delivers the permission result by hand, with request code 11 and two granted results,
        // because no permission dialog runs here.
        main.onRequestPermissionsResult(11, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        main.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle(100);
        assertArrayEquals(new byte[]{-1, -89, 0, -1}, Arrays.copyOf(stick.written(), 4));
        main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle(100);
        byte[] ringing = {-1, -90, 1, 1, -1};
        // Only leading bytes are compared, so the ringing frame now takes the place of the SMS
        // frame.
        assertArrayEquals(ringing, Arrays.copyOf(stick.written(), 5));

        ((Switch) main.findViewById(R.id.main_push_switch)).setChecked(false);
        // With the switch off, this SMS must leave the ringing frame as the last write.
        main.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle(100);
        assertArrayEquals(ringing, Arrays.copyOf(stick.written(), 5));
    }
}
