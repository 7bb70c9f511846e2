package com.gallavik.cravity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.gallavik.cravity.Base.Constants;
import com.gallavik.cravity.Main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

// Shared by the tests: a local HTTP server whose answers each test gives, and waits that let the
// main looper and the app's network threads run.
public class AppTestHelper {
    public final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    public final HttpServer server;
    public final String url;

    public AppTestHelper() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        Constants.FRONT_SERVER = url;
        Constants.POSTER_IMAGE_URL = url + "/downloads/poster/";
        Constants.POSTER_CURRENT_URL = url + "/poster/current.html";
        new MainActivity().SetServerUrl(url);
    }

    public void answer(String path, String body) {
        answers.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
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

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
