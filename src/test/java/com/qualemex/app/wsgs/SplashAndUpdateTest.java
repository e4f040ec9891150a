/*
 * Tests the launch path from WelcomeActivity, through AdAtivity when there are ads, to
 * MainActivity, and the version-update dialog; it also holds static helpers that HomeTest reuses.
 * Time moves only when the main looper is idled, so timed steps such as the splash delay and each
 * ad's display time are checked by idling to just before and just at their limits. The config
 * version held in SharedPUtils and Var decides whether the server sends new splash ads. The
 * server's appVersion and forceUpdate fields drive the update prompt and are reset in finally
 * blocks.
 */
package com.qualemex.app.wsgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.qualemex.app.wsgs.activity.AdAtivity;
import com.qualemex.app.wsgs.activity.CommonWebActivity;
import com.qualemex.app.wsgs.activity.MainActivity;
import com.qualemex.app.wsgs.activity.WelcomeActivity;
import com.qualemex.app.wsgs.consts.Consts;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.AppConfig;
import com.qualemex.app.wsgs.utils.SharedPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashAndUpdateTest extends ApiTestBase {

    /**
     * Base URL of the test server, which intent URLs are compared against.
     */
    static final String BASE = "http://beta.app.example/";

    static void idle(long ms) {
        // Runs the tasks due within ms on the main looper and moves its clock forward by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static WelcomeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the package's launch intent so Welcome starts as it would from the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
    }

    /** Launcher -> Welcome (config current, version fetched) -> Main after 2 s. */
    static MainActivity startMain() {
        // The splash test shows a first launch storing version 2, so setting it here lets Welcome
        // go straight to Main.
        Var.appConfigVersion = "2";
        WelcomeActivity welcome = launch();
        // Waits for the version check so its result is in Var before Main is built.
        waitFor("version", () -> Var.updateInfo != null);
        idle(2000);
        // Main is built from the intent Welcome started, so it gets the same extras as a real
        // launch.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    /** Runs an action that must end in System.exit, with the exit refused. */
    static void expectExit(Runnable action) {
        // checkPermission allows everything, including restoring the manager later; only exit is
        // refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            // fail throws AssertionError, which is not a RuntimeException, so it escapes the catch
            // below.
            fail("no System.exit");
        } catch (RuntimeException e) {
            // The SecurityException may come wrapped in another RuntimeException, so the cause is
            // checked too.
            assertTrue(String.valueOf(e), e instanceof SecurityException || e.getCause() instanceof SecurityException);
        } finally {
            // Setting null removes the refusing manager so it cannot affect other tests.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void splashAdsShowEachImageForItsTimeThenMain() {
        WelcomeActivity welcome = launch();
        // ReflectionHelpers reads the private handler so the test can see which messages are
        // queued.
        android.os.Handler handler = org.robolectric.util.ReflectionHelpers.getField(welcome, "mHandler");
        waitFor("the ad marker", () -> handler.hasMessages(3) && !handler.hasMessages(2));
        // The first launch stores the server's config version and a config that lists splash2.png.
        assertEquals("2", SharedPUtils.getString(welcome, Consts.App.APP_CONFIG_VERSION, ""));
        assertTrue(SharedPUtils.getString(welcome, "getAppConfig", "").contains("splash2.png"));
        // After the 2 s splash delay, Welcome opens the ad screen.
        idle(2000);
        Intent adIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AdAtivity.class.getName(), adIntent.getComponent().getClassName());

        AdAtivity ad = Robolectric.buildActivity(AdAtivity.class, adIntent).setup().get();
        View image = ad.findViewById(R.id.ad_image); // setup's frames may pass a few ms: check 100 ms either side
        // At 2900 ms the first image is still shown, so the click opens its in-app link; the
        // checks below show it lasts 3000 ms.
        idle(2900);
        image.performClick();
        Intent web = shadowOf(ad).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(BASE + "about", web.getStringExtra("url"));
        // At 3000 ms the second image is shown, and its link opens outside the app with
        // ACTION_VIEW.
        idle(100);
        image.performClick();
        Intent view = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(BASE + "cms/bulletin?type=apply", view.getDataString());
        // At 4900 ms the screen is still open; at 5000 ms, 3 s plus 2 s, it finishes with
        // RESULT_OK.
        idle(1900);
        assertFalse(ad.isFinishing());
        idle(100);
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());

        // Robolectric does not deliver the result itself, so Welcome is handed the ad's result to
        // move on to Main.
        shadowOf(welcome).receiveResult(adIntent, Activity.RESULT_OK, null);
        idle(0);
        assertStarted(welcome, MainActivity.class);

        // next start: the stored version is sent, the server says status 0, the stored config's ads stay
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("2", Var.appConfigVersion);
        AppConfig stored = Var.appConfig;
        // A fresh object marks the field so the wait can tell when launch has put the stored
        // config back.
        Var.tempAppConfig = new AppConfig();
        launch();
        waitFor("stored config kept", () -> Var.tempAppConfig == stored);
    }

    @Test
    public void newerVersionPromptsThenDownloadsAndInstallsOrReportsAFailure() {
        // Storage must be mounted for the download to write update.apk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A server version above the app's 1.0 triggers the prompt.
        server.appVersion = "1.1";
        try {
            MainActivity main = startMain();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("2版本升级", shadowOf(dialog).getTitle());
            assertEquals("1. 新增投票提醒\n2. 修复已知问题", shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent[] install = new Intent[1];
            // The download finishes asynchronously; the one-slot array lets the lambda keep the
            // intent it took.
            waitFor("installer", () -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
            File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
            assertEquals(22, apk.length());
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals(Uri.fromFile(apk), install[0].getData());
            assertEquals("application/vnd.android.package-archive", install[0].getType());

            // a failed download says so and lets go of the app
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            // With storage unmounted, the same button's download fails.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("failure toast", () -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast()));
            // The latest dialog is closed after the failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.appVersion = "1.0";
        }
    }

    @Test
    public void cancelQuitsOnlyAForcedUpdate() {
        server.appVersion = "1.1";
        try {
            MainActivity main = startMain();
            // Version 1.1 without forceUpdate is an optional update, so cancel only closes the
            // dialog.
            assertTrue(Var.updateInfo.isNeedUpdate() && !Var.updateInfo.isForceUpdate());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(0);
            assertFalse(main.isFinishing());

            server.forceUpdate = true;
            // Cleared so that startMain waits for the new check instead of seeing the old result.
            Var.updateInfo = null;
            MainActivity forced = startMain();
            assertTrue(Var.updateInfo.isForceUpdate());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Cancel on a forced update must exit; idling inside the action lets posted work run
            // while exit is still refused.
            expectExit(() -> {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                idle(0);
            });
            assertTrue(forced.isFinishing());
        } finally {
            server.appVersion = "1.0";
            server.forceUpdate = false;
        }
    }
}
