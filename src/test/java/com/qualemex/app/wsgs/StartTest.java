/*
 * Checks the launch path: the package's launcher intent resolves to WelcomeActivity, which runs
 * under SingerApplication. After two seconds of main-looper time, the welcome screen starts
 * MainActivity and finishes itself.
 */
package com.qualemex.app.wsgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.qualemex.app.wsgs.activity.MainActivity;
import com.qualemex.app.wsgs.activity.WelcomeActivity;
import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.core.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ApiTestBase {

    @Test
    public void launcherStartsWelcomeThenMain() {
        Var.appConfigVersion = "2"; // the seed's config version: nothing new, so no splash ads
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity is built from the intent the package manager returns, so the test follows
        // the real manifest entry instead of naming the class directly.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertTrue(welcome.getApplication() instanceof SingerApplication);

        // Advancing the main looper's clock by two seconds lets delayed work queued by the welcome
        // screen run. Without it, no next activity would have been recorded yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The hand-off counts only if the welcome screen also finished itself.
        assertTrue(welcome.isFinishing());
    }
}
