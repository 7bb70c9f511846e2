package com.gallavik.cravity.Base;

public class Constants {
    // The setting that points the app at its front server: here the stand-in server of
    // stubs/server, run on this machine.
    public static String FRONT_SERVER = "http://127.0.0.1:8080";
    public static String API = "/api/v1/";

    // MainActivity.SetServerUrl switches these to the chosen concert's server.
    public static String MAIN_SERVER = FRONT_SERVER;
    public static String MAIN_SERVER_BASEAPI_URL = MAIN_SERVER + API;
    public static String DOWNLOAD_SERVER_URL = MAIN_SERVER + "/downloads/";
    public static String FIRMWARE_SERVER_URL = DOWNLOAD_SERVER_URL + "firmware/";

    public static String MAINIMAGE_PROFILE_URL = DOWNLOAD_SERVER_URL + "mainskin/profile/";
    public static String MAINIMAGE_BACKGROUND_URL = DOWNLOAD_SERVER_URL + "mainskin/background/";

    public static String MEMBERIMAGE_PROFILE_URL = DOWNLOAD_SERVER_URL + "memberskin/profile/";
    public static String MEMBERIMAGE_BACKGROUND_URL = DOWNLOAD_SERVER_URL + "memberskin/background/";

    public static String CONCERT_SEATS_URL = MAIN_SERVER_BASEAPI_URL + "seats/search/current";

    public static String FIRMWARE_STATISTICS_URL = MAIN_SERVER_BASEAPI_URL + "user/update/firmwareStatistics";
    public static String SEAT_STATISTICS_URL = MAIN_SERVER_BASEAPI_URL + "user/update/seatStatistics";

    // The poster stays on the front server.
    public static String POSTER_IMAGE_URL = DOWNLOAD_SERVER_URL + "poster/";
    public static String POSTER_CURRENT_URL = FRONT_SERVER + "/poster/current.html";

    // Concert mode: the MQTT broker that commands the sticks, and the topic it sends them on.
    public static String IOT_BROKER_URL = "tcp://127.0.0.1:1883";
    public static String IOT_TOPIC = "cravity/concert";
}
