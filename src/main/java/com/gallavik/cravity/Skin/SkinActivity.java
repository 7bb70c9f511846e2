/*
 * Reads the skin list from the cached "cravity_skin_version.json" meta and fills a list with each
 * skin's name. When GeneralHelper's skin download flag is set, the profile and background image of
 * every skin are first downloaded on a background thread. The flag is then cleared, and only after
 * that is the list filled on the UI thread. A failure shows an alert and leaves the list empty.
 * Tapping a row saves its position as the current skin index and closes the screen.
 */
package com.gallavik.cravity.Skin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.Base.Constants;
import com.gallavik.cravity.Helper.DownloadHelper;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.R;

import org.json.JSONArray;
import org.json.JSONObject;

// Lists the skins of the cached skin meta, downloads their images when the meta is new, and saves
// the chosen skin's index.
public class SkinActivity extends BaseActivity {
    /**
     * Filled only on the UI thread, after any download has finished; rows follow the order of the
     * meta's images array, so positions match array indexes.
     */
    private ArrayAdapter<String> mSkinAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin);

        mSkinAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.skin_listview);
        listView.setAdapter(mSkinAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is stored as the skin index, so tapping the third row saves 2.
                GeneralHelper.getInstance(SkinActivity.this).setCurrentSkinIdx(position);
                finish();
            }
        });

        final JSONArray images = loadImages();
        if (GeneralHelper.getInstance(this).getSkinDownload()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    downloadImages(images);
                }
            });
        } else {
            showSkins(images);
        }
    }

    private JSONArray loadImages() {
        JSONObject local = DownloadHelper.getInstance(this).loadLocalVersion("cravity_skin_version.json");
        // A missing meta gives an empty array and so an empty list.
        return local == null ? new JSONArray() : local.optJSONArray("images");
    }

    private void downloadImages(final JSONArray images) {
        try {
            DownloadHelper downloadHelper = DownloadHelper.getInstance(this);
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                // Each skin needs both files; getString throws on a missing key, which ends the
                // whole loop in the catch.
                downloadHelper.doDownload(Constants.MEMBERIMAGE_PROFILE_URL + image.getString("profilePath"), image.getString("profileName"));
                downloadHelper.doDownload(Constants.MEMBERIMAGE_BACKGROUND_URL + image.getString("backgroundPath"), image.getString("backgroundName"));
            }
            // The flag is cleared only after every download succeeded, so a failed run downloads
            // again the next time the screen opens.
            GeneralHelper.getInstance(this).setSkinDownload(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSkins(images);
                }
            });
        } catch (Exception e) {
            Log.d("SkinActivity", "skin download failed: " + e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), SkinActivity.this);
                }
            });
        }
    }

    private void showSkins(JSONArray images) {
        for (int i = 0; i < images.length(); i++) {
            mSkinAdapter.add(images.optJSONObject(i).optString("name"));
        }
    }
}
