/*
 * Checks the images that Main loads from the stub server: the main profile and background pair,
 * the member skins chosen in SkinActivity, and the default background after an app version change
 * drops the cached version files. Each check reads the top-left pixel of an ImageView, so the
 * class runs in Robolectric's native graphics mode, where bitmaps are decoded with their real
 * pixels. The pause and resume calls are needed because Main shows the background again only when
 * it resumes.
 */
package com.gallavik.cravity;

import static com.gallavik.cravity.AppTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.gallavik.cravity.Helper.DownloadHelper;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.Main.MainActivity;
import com.gallavik.cravity.Skin.SkinActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

// The main image, the skins and the background that Main shows from them.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinTest {
    @Rule
    public final AppTestHelper server = new AppTestHelper();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Top-left pixel of the view's bitmap. The cast throws if the view holds anything but a
     * BitmapDrawable, which is why waitForPixel checks the drawable type first.
     */
    private static int pixel(ImageView imageView) {
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static void waitForPixel(ImageView imageView, int color) throws InterruptedException {
        // Downloads run off the main thread, so the image is polled until it is a bitmap with the
        // wanted corner colour. The colour is then asserted again.
        waitFor(() -> imageView.getDrawable() instanceof BitmapDrawable && pixel(imageView) == color);
        assertEquals(color, pixel(imageView));
    }

    @Test
    public void theMainImagesAreDownloadedAndShown() throws Exception {
        // The version answer names the files to fetch and the local names they are saved under;
        // "updated": 1 goes with a fresh download here.
        server.answer("/api/v1/mainimage/version", "{\"version\": \"1\", \"updated\": 1, \"profilePath\": \"profile.png\","
                + " \"profileName\": \"main_profile.png\", \"backgroundPath\": \"background.png\", \"backgroundName\": \"main_background.png\"}");
        server.serveStub("/downloads/mainskin/profile/profile.png");
        server.serveStub("/downloads/mainskin/background/background.png");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        waitForPixel(main.findViewById(R.id.imageView), Color.rgb(230, 200, 60));
        // The background is saved under its local name first, while the profile image is already
        // shown.
        assertTrue(new File(context.getFilesDir(), "main_background.png").exists());
        // The background is only checked after a pause and resume, once the saved file can be
        // picked up.
        controller.pause().resume();
        waitForPixel(main.findViewById(R.id.main_bg_imageview), Color.rgb(40, 60, 120));
    }

    @Test
    public void theChosenSkinIsDownloadedSavedAndItsBackgroundShown() throws Exception {
        server.serveStub("/api/v1/skin/version");
        for (String path : new String[]{"profile/skin1.png", "profile/skin2.png", "background/skin1.png", "background/skin2.png"}) {
            server.serveStub("/downloads/memberskin/" + path);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        GeneralHelper helper = GeneralHelper.getInstance(context);
        // Waits until the helper's skin download flag is set; the list check below expects it
        // cleared again once SkinActivity has loaded.
        waitFor(helper::getSkinDownload);

        // Drops the activity that Main started first, so the next call returns the intent from
        // clicking the image.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.imageView).performClick();
        Intent skinIntent = shadowOf(main).getNextStartedActivity();
        SkinActivity skin = Robolectric.buildActivity(SkinActivity.class, skinIntent).setup().get();
        ListView skins = skin.findViewById(R.id.skin_listview);
        // The two skins arrive asynchronously, so the adapter count is polled.
        waitFor(() -> skins.getAdapter().getCount() == 2);
        assertEquals("Skin 2", skins.getAdapter().getItem(1));
        assertTrue(new File(context.getFilesDir(), "skin2_background.png").exists());
        assertFalse(helper.getSkinDownload());

        shadowOf(skins).performItemClick(1);
        // Picking row 1 stores index 1 and closes the skin screen; Main's resume then shows that
        // skin's saved background.
        assertEquals(1, helper.getCurrentSkinIdx());
        assertTrue(skin.isFinishing());
        controller.pause().resume();
        waitForPixel(main.findViewById(R.id.main_bg_imageview), Color.rgb(20, 90, 50));
    }

    @Test
    public void aNewAppVersionDropsTheCachedFilesAndTheDefaultBackgroundShows() throws Exception {
        DownloadHelper downloadHelper = DownloadHelper.getInstance(context);
        // Old version files are written before Main starts, and the last checked app version is
        // set below the current one.
        downloadHelper.writeFile("{\"version\": \"old\"}".getBytes(), "cravity_skin_version.json");
        downloadHelper.writeFile("{\"version\": \"old\"}".getBytes(), "cravity_current.json");
        GeneralHelper.getInstance(context).setLastAppVersionCheck("0.9.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Both cached version files are gone after startup, and the stored version is now the
        // app's "1.0.0".
        assertEquals(null, downloadHelper.loadLocalVersion("cravity_skin_version.json"));
        assertEquals(null, downloadHelper.loadLocalVersion("cravity_current.json"));
        assertEquals("1.0.0", GeneralHelper.getInstance(context).getLastAppVersionCheck());
        assertEquals(Color.rgb(48, 24, 72), pixel(main.findViewById(R.id.main_bg_imageview)));
    }

    @Test
    public void aFailedDownloadThrows() {
        try {
            // A path the server does not serve must surface as an IOException from doDownload.
            DownloadHelper.getInstance(context).doDownload(server.url + "/downloads/missing.png", "missing.png");
            fail("a missing file downloaded");
        } catch (IOException expected) {
        }
    }
}
