/*
 * Each instance resolves the app's private files directory. doDownload streams a URL into that
 * directory, and the other methods read, write or delete files there by name.
 */
package com.gallavik.cravity.Helper;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Reads and writes the app's files/ folder: downloads, cached version files.
public class DownloadHelper {
    private final File mDir;

    private DownloadHelper(Context context) {
        mDir = context.getFilesDir();
    }

    public static DownloadHelper getInstance(Context context) {
        // Returns a new instance on every call; it holds only the directory, so creating it is
        // cheap.
        return new DownloadHelper(context);
    }

    // Blocks until the file is saved under files/fileName; throws when the download fails.
    public void doDownload(String url, String fileName) throws IOException {
        Log.d("DownloadHelper", "doDownload " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 fails, including 204 and 206.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download failed: " + connection.getResponseCode() + " " + url);
            }
            // FileOutputStream truncates an existing file of that name, so a copy that fails
            // midway leaves a partial file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(new File(mDir, fileName))) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    // The saved JSON file, or null when it is missing or unreadable.
    public JSONObject loadLocalVersion(String name) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(mDir, name).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Returned for a missing file, an unreadable file and text that is not a JSON object.
            return null;
        }
    }

    public void writeFile(byte[] data, String name) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(mDir, name))) {
            out.write(data);
        }
    }

    public void removeLocalVersion(String name) {
        // A missing file is not an error, and the delete result is ignored.
        new File(mDir, name).delete();
    }
}
