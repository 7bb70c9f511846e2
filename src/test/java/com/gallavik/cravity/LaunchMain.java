/*
 * Prints what a first launch leads to instead of asserting anything. It shows the activity opened
 * over the main screen, the visible texts, the dialog start-up opens and its items, and saves a
 * PNG of the window. The fixed qualifiers give a 360 by 640 dp screen, which at xhdpi's factor of
 * two is 720 by 1280 pixels. Native graphics mode makes the drawing produce real pixels.
 */
package com.gallavik.cravity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavik.cravity.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

// The start: launches MainActivity against the stand-in server of stubs/server (README), lets it
// run past the 3-second StartUpServer step, prints the screen and any open dialog, and writes
// target/main-screen.png. Run with: mvn -q test -Dtest=LaunchMain
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchMain {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        Intent splash = shadowOf(activity).getNextStartedActivity();
        System.out.println("Shown over the main screen first: " + splash.getComponent().getShortClassName());

        AppTestHelper.idle(4000);
        // After the fixed idle, keeps waiting until the app has opened a dialog.
        AppTestHelper.waitFor(() -> AppTestHelper.latestDialog() != null);

        System.out.println("Main screen:");
        printTexts(activity.getWindow().getDecorView(), "  ");
        AlertDialog dialog = AppTestHelper.latestDialog();
        // A dialog that was opened and then dismissed is not printed.
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("Open dialog: " + shadow.getTitle());
            if (shadow.getMessage() != null && shadow.getMessage().length() > 0) {
                System.out.println("  " + shadow.getMessage());
            }
            // A message dialog has no item list, so a null list is replaced by an empty one.
            for (CharSequence item : shadow.getItems() == null ? new CharSequence[0] : shadow.getItems()) {
                System.out.println("  ( ) " + item);
            }
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it matches the configured screen.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        // An invisible or gone view is skipped along with its whole subtree. The indent never
        // grows, so the output is one flat list in tree order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
