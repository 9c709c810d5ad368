/*
 * Starts the backend Server, points Config.SERVER at its url, grants the location permissions and
 * launches SplashScreenActivity with a MAIN/LAUNCHER intent, as the system would. Whatever
 * activity the splash starts next is then built from that intent. The main looper is drained, and
 * the resulting screen's class name and visible texts are printed. Its decor view is then drawn
 * into a PNG at target/screen.png. The server is stopped in the finally block, so a failure at any
 * step still shuts it down.
 */
package com.elsarix.gidicab_rider;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.views.SplashAndLoginSignup.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.Server;

/**
 * The app's start (README): the server stand-in on 127.0.0.1, the app pointed at it, the launcher
 * started as Android starts it, and the screen the user lands on printed and saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 is passed, so the address the app must use is read back from server.url() rather
        // than assumed.
        Server server = Server.start(0);
        try {
            // Config.SERVER is a static field read by the app, so it has to be set before any
            // activity is built, or the splash would talk to the default server.
            Config.SERVER = server.url();
            // The rider allows location when the launcher asks.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
            // The splash only records the intent it starts; if it starts nothing, next is null and
            // the next line fails with a NullPointerException.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The class is loaded by name from the recorded intent, so the test follows whichever
            // screen the splash chooses; asSubclass throws ClassCastException if that class is not
            // an Activity.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Runs the tasks posted during setup so the printed texts and the drawing show the
            // settled screen, not its first frame.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Screen: " + screen.getClass().getSimpleName());
            View root = screen.getWindow().getDecorView().getRootView();
            printTexts(root);
            // The bitmap takes the laid-out size of the root; with the 360dp wide xhdpi qualifier
            // (2x) that is 720 pixels wide, and a zero width or height would make createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first in child order; a view that is not VISIBLE is skipped with its
     * whole subtree, and buttons and edit texts print too because they are TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
