/*
 * Drives the launch path step by step. WelcomeActivity is built from the launcher intent, and the
 * looper is advanced two seconds so whatever it schedules in that time runs. The next started
 * intent then decides whether an AdAtivity step comes first. If it does, the test waits for the
 * splash image to be in the loader cache, lets virtual time pass until the ad finishes, and
 * returns RESULT_OK to the welcome screen so that it starts the next activity, which is built as
 * MainActivity. show renders each screen at the configured 360x780dp size and walks its view tree
 * for visible texts.
 */
package com.qualemex.app.wsgs;

import static com.qualemex.app.wsgs.ApiTestBase.shownUrl;
import static com.qualemex.app.wsgs.ApiTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualemex.app.wsgs.activity.AdAtivity;
import com.qualemex.app.wsgs.activity.MainActivity;
import com.qualemex.app.wsgs.activity.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: launches the app as a device's launcher would, against the fake API server, and plays
 * the host's part only: it starts the activities the app asks for, hands results back, saves a PNG
 * of each screen under target/ and prints the texts it shows. Run with
 * {@code mvn -B test -Dtest=AppStart}; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class AppStart {

    /**
     * This class does not extend ApiTestBase, so it gets the server and proxy from this call but
     * not the per-test reset of globals.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ApiTestBase.startServer();
    }

    @Test
    public void start() throws Exception {
        // External storage is reported as mounted before any activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The launcher intent is resolved from the package, so the run starts at whatever activity
        // the manifest marks as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        show(welcome, "welcome");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Throws a NullPointerException if the welcome screen starts nothing within the two
        // seconds.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(AdAtivity.class.getName())) {
            AdAtivity ad = Robolectric.buildActivity(AdAtivity.class, next).setup().get();
            waitFor("the splash image", () -> shownUrl((ImageView) ad.findViewById(R.id.ad_image)) != null);
            show(ad, "ad");
            // Advances virtual time one second at a time until the ad finishes itself, so its own
            // timing sets the wait; the loop does not end if the ad never finishes.
            while (!ad.isFinishing()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // Robolectric does not deliver activity results on its own, so the test hands
            // RESULT_OK back to the welcome screen, which then starts the next screen.
            shadowOf(welcome).receiveResult(next, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(welcome).getNextStartedActivity();
        }
        // Built from the last intent, whether it came straight from the welcome screen or after
        // the ad.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Waits until both home lists have rows and the hot title has text, all of which load from
        // the fake server.
        waitFor("the home lists", () -> ((ViewGroup) main.findViewById(R.id.hot_topic_listview)).getChildCount() > 0
                && ((ViewGroup) main.findViewById(R.id.hot_discussion_listview)).getChildCount() > 0
                && ((TextView) main.findViewById(R.id.today_hot_title)).getText().length() > 0);
        Thread.sleep(1000); // the image loader's threads
        show(main, "main");
    }

    private static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view as laid out by setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The out.dir system property can replace the default target directory.
        File file = new File(System.getProperty("out.dir", "target"), "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // A view that isn't VISIBLE hides its whole subtree, so the recursion stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped, and texts print depth-first in child order.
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
