/*
 * Each getter reads one fixed key with its own default, and each setter writes that key back.
 * Instances are created per call but all share the same preferences file. The chosen seat is
 * stored as one JSON string, and setConcertAllData clears the concert date when the seat has no
 * control data. ticketValidData then compares that date with today to tell whether the concert has
 * passed.
 */
package com.gallavik.cravity.Helper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.gallavik.cravity.Stadium.StadiumActivity;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// The app's saved settings and state, kept in one SharedPreferences file.
public class GeneralHelper {
    private final SharedPreferences mPrefs;

    private GeneralHelper(Context context) {
        // getSharedPreferences returns the same object for a given name within the process, so
        // every new GeneralHelper sees the same values.
        mPrefs = context.getSharedPreferences("cravity", Context.MODE_PRIVATE);
    }

    public static GeneralHelper getInstance(Context context) {
        return new GeneralHelper(context);
    }

    public static GeneralHelper from(Context context) {
        return getInstance(context);
    }

    private void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a getter called
        // right after sees the new value.
        mPrefs.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public String getLanguage() {
        // This is the device's language code, such as en, not a stored setting.
        return Locale.getDefault().getLanguage();
    }

    public int hasLocationPermissions(Context context) {
        // Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), not a boolean,
        // and it checks against the context passed in.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Defaults differ by key: unset lastAppVersionCheck, lastDevice and the server address read
     * null, while the stadium name, firmware version and others read "".
     */
    public String getLastAppVersionCheck() { return mPrefs.getString("lastAppVersionCheck", null); }
    public void setLastAppVersionCheck(String version) { putString("lastAppVersionCheck", version); }

    public String getLastDevice() { return mPrefs.getString("lastDevice", null); }
    /**
     * ConnectActivity saves the address here once a stick's services are discovered.
     */
    public void setLastDevice(String address) { putString("lastDevice", address); }

    public String getSelectConcertStadiumName() { return mPrefs.getString("concertStadiumName", ""); }
    public void setSelectConcertStadiumName(String name) { putString("concertStadiumName", name); }

    public String getSelectConcertStadiumServerAddr() { return mPrefs.getString("concertStadiumServerAddr", null); }
    public void setSelectConcertStadiumServerAddr(String addr) { putString("concertStadiumServerAddr", addr); }

    /**
     * Int flags read 0 when unset.
     */
    public int getAppUseQRcode() { return mPrefs.getInt("appUseQRcode", 0); }
    public void setAppUseQRcode(int value) { putInt("appUseQRcode", value); }

    // The control panel shows until the server setting says otherwise.
    public int getUseLightControl() { return mPrefs.getInt("appUseLightControl", 1); }
    public void setUseLightControl(int value) { putInt("appUseLightControl", value); }

    public void setMainSkinVersion(String version) { putString("mainSkinVersion", version); }
    public void setMemberSkinVersion(String version) { putString("memberSkinVersion", version); }

    public String getFirmwareServerVersion() { return mPrefs.getString("firmwareServerVersion", ""); }
    public void setFirmwareServerVersion(String version) { putString("firmwareServerVersion", version); }

    public String getYoutubeUrl() { return mPrefs.getString("youtubeUrl", ""); }
    public void setYoutubeUrl(String url) { putString("youtubeUrl", url); }

    public void setGoogleStoreUrl(String url) { putString("googleStoreUrl", url); }

    public int getAppUsePoster() { return mPrefs.getInt("appUsePoster", 0); }
    public void setAppUsePoster(int value) { putInt("appUsePoster", value); }

    public int getAppUseFirmwareInit() { return mPrefs.getInt("appUseFirmwareInit", 0); }
    public void setAppUseFirmwareInit(int value) { putInt("appUseFirmwareInit", value); }

    public int getAppUseInAppUpdate() { return mPrefs.getInt("appUseInAppUpdate", 0); }
    public void setAppUseInAppUpdate(int value) { putInt("appUseInAppUpdate", value); }

    public void setPosterVersion(String version) { putString("posterVersion", version); }

    public String getSeatFileVersion() { return mPrefs.getString("seatFileVersion", ""); }
    public void setSeatFileVersion(String version) { putString("seatFileVersion", version); }

    public int getAgreeLocalPermissionGuide() { return mPrefs.getInt("agreeLocalPermissionGuide", 0); }
    public void setAgreeLocalPermissionGuide(int value) { putInt("agreeLocalPermissionGuide", value); }

    public String getServerPermissionGuideVersion() { return mPrefs.getString("serverPermissionGuideVersion", null); }
    public String getLocalPermissionGuideVersion() { return mPrefs.getString("localPermissionGuideVersion", null); }

    public String getOpenSourceListUrl() { return mPrefs.getString("openSourceListUrl", null); }
    public void setOpenSourceListUrl(String url) { putString("openSourceListUrl", url); }

    public String getPermissionGuideUrl() { return mPrefs.getString("permissionGuideUrl", null); }
    public void setPermissionGuideUrl(String url) { putString("permissionGuideUrl", url); }

    // 100 and above: no member skin, the main image's background shows.
    public int getCurrentSkinIdx() { return mPrefs.getInt("currentSkinIdx", 100); }
    public void setCurrentSkinIdx(int index) { putInt("currentSkinIdx", index); }

    public boolean getSkinDownload() { return mPrefs.getBoolean("skinDownload", false); }
    public void setSkinDownload(boolean value) { mPrefs.edit().putBoolean("skinDownload", value).apply(); }

    // yyyy-MM-dd, the date of the concert whose seat is saved.
    public String getConcertDate() { return mPrefs.getString("concertDate", ""); }
    public void setConcertDate(String date) { putString("concertDate", date); }

    public StadiumActivity.ConcertAllData getConcertAllData() {
        StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
        try {
            // With nothing saved, "{}" parses to an empty object, so sector, row and seat read 0
            // and controlData reads "".
            JSONObject json = new JSONObject(mPrefs.getString("concertAllData", "{}"));
            data.setSector(json.optInt("sector"));
            data.setRow(json.optInt("row"));
            data.setSeat(json.optInt("seat"));
            data.setControlData(json.optString("controlData"));
        } catch (Exception e) {
            // Corrupt saved JSON is only logged, and the caller still gets an object with its
            // default fields.
            e.printStackTrace();
        }
        return data;
    }

    // A cleared seat (no control data) takes its concert date with it.
    public void setConcertAllData(StadiumActivity.ConcertAllData data) {
        // TextUtils.isEmpty treats null and "" alike, so either one clears the date.
        if (TextUtils.isEmpty(data.getControlData())) {
            setConcertDate("");
        }
        try {
            JSONObject json = new JSONObject();
            json.put("sector", data.getSector());
            json.put("row", data.getRow());
            json.put("seat", data.getSeat());
            // Android's org.json removes the key when the value is null, so a null control data
            // reads back as "".
            json.put("controlData", data.getControlData());
            putString("concertAllData", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // True when every number of the comma-separated control data is 0.
    public boolean isControlDataZero(String data) {
        // Example: "0, 0,0" gives true, while "0,5" stops at 5 and gives false; spaces are
        // trimmed, and split drops trailing empty parts.
        for (String number : data.split(",")) {
            // An empty string or a non-number part throws NumberFormatException, so data must be a
            // non-empty comma-separated list of integers.
            if (Integer.parseInt(number.trim()) != 0) {
                return false;
            }
        }
        return true;
    }

    // True when the saved concert's date has passed, so that the stick's data is due for a reset.
    public boolean ticketValidData() {
        String concertDate = getConcertDate();
        // With no saved date there is nothing to reset.
        if (TextUtils.isEmpty(concertDate)) {
            return false;
        }
        // Locale.US keeps the digits ASCII so the format matches the stored dates; today is taken
        // in the device time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Zero-padded, year-first strings sort in calendar order, so compareTo orders the dates;
        // the concert day itself gives 0 and does not count as passed.
        return concertDate.compareTo(today) < 0;
    }
}
