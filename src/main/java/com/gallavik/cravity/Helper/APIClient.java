/*
 * Wraps the server's GET endpoints around one shared AsyncHttpClient. Each call builds its URL
 * from Constants at call time and hands the JSON reply to the caller's handler.
 */
package com.gallavik.cravity.Helper;

import com.gallavik.cravity.Base.Constants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

public class APIClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    // The concert list and the poster stay on the front server; the rest follows the chosen concert.
    public static void concertSchedules(JsonHttpResponseHandler handler) {
        client.get(Constants.FRONT_SERVER + Constants.API + "concert/schedules", handler);
    }

    public static void posterVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.FRONT_SERVER + Constants.API + "poster/version", handler);
    }

    public static void appSettingVersion(JsonHttpResponseHandler handler) {
        // The static field is read on each call, so once it is switched, every later request goes
        // to the new server.
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "app/setting", handler);
    }

    public static void skinVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "skin/version", handler);
    }

    public static void mainImageVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "mainimage/version", handler);
    }

    public static void firmwareVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "firmware/version", handler);
    }

    public static void firmwareInitializeVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "firmware/initialize", handler);
    }
}
