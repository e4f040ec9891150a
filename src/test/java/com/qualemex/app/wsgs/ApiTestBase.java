package com.qualemex.app.wsgs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.debug.DBHelper;
import com.qualemex.app.wsgs.models.AppConfig;
import com.qualemex.app.wsgs.models.User;

import org.junit.Before;
import org.junit.BeforeClass;

import java.util.function.BooleanSupplier;

import fakeserver.FakeApiServer;

/** Starts the fake API server once, points the JVM's http proxy at it, and resets the app's globals. */
public abstract class ApiTestBase {

    protected static FakeApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = FakeApiServer.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @Before
    public void resetGlobals() {
        Var.user.setToken("");
        Var.profile = new User.Profile();
        Var.updateInfo = null;
        Var.appConfigVersion = Var.DEFAULT_CONFIG_VERSION;
        Var.stageUserInfo = null;
        Var.appConfig = new AppConfig();
        Var.tempAppConfig = new AppConfig();
        Var.mVotedSinger.clear();
        DBHelper.mInstance = null;
    }

    /** Runs the main looper until the condition holds; the app's requests answer on their own threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
