/*
 * Shared base for the Robolectric API tests. A class-level hook starts one fake API server per JVM
 * and points the JVM's plain-HTTP proxy settings at the port it reports. A per-test hook puts the
 * app's static Var globals back to defaults, so a login or config left by one test does not reach
 * the next. call turns a Core request into a synchronous one: it builds a Bundle from key/value
 * pairs, catches the callback's Result in an AtomicReference, and pumps the main looper through
 * waitFor until the Result arrives. freshUser chains two such calls to get a new logged-in
 * account, and the remaining helpers read view state.
 */
package com.qualemex.app.wsgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.debug.DBHelper;
import com.qualemex.app.wsgs.models.AppConfig;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.models.User;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import fakeserver.FakeApiServer;

/** Starts the fake API server once, points the JVM's http proxy at it, and resets the app's globals. */
public abstract class ApiTestBase {

    /**
     * Static, so one server serves every test class run in the same JVM.
     */
    protected static FakeApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started at most once, but the proxy properties below are set again on
        // every call.
        if (server == null) {
            server = FakeApiServer.start(0);
        }
        // The standard http.proxyHost/http.proxyPort properties send plain-HTTP requests to the
        // fake server, whatever host they name, for any client that reads these JVM properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /**
     * Runs before each test because these globals are static and would otherwise carry one test's
     * token, profile, config or votes into the next.
     */
    @Before
    public void resetGlobals() {
        // Clears the token on the existing Var.user object rather than replacing the object.
        Var.user.setToken("");
        Var.profile = new User.Profile();
        Var.updateInfo = null;
        Var.appConfigVersion = Var.DEFAULT_CONFIG_VERSION;
        Var.stageUserInfo = null;
        Var.appConfig = new AppConfig();
        Var.tempAppConfig = new AppConfig();
        Var.mVotedSinger.clear();
        // Nulls the DBHelper singleton field, so no instance carries over between tests.
        DBHelper.mInstance = null;
    }

    /** Runs the main looper until the condition holds; the app's requests answer on their own threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A 15-second budget, after which the assertion below fails with the given label.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // Idling runs the callbacks that background request threads have posted to the main
            // looper, and the short sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs anything queued after the condition became true, such as UI updates
        // posted together with the answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Core request as the app makes it. */
    public interface Api {
        void run(Context context, Bundle params, CommonCallback callback);
    }

    /**
     * Reads the arguments two at a time as key then value, so an odd count throws on the last key.
     */
    public static Bundle form(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            b.putString(kv[i], kv[i + 1]);
        }
        return b;
    }

    /** Sends the request with the given key/value pairs and waits for its answer. */
    public static Result call(Api api, String... kv) {
        AtomicReference<Result> r = new AtomicReference<>();
        // r::set is the callback, so a callback that delivers null keeps waitFor looping until it
        // times out.
        api.run(RuntimeEnvironment.getApplication(), form(kv), r::set);
        waitFor("API answer", () -> r.get() != null);
        return r.get();
    }

    public static String freshMobile() {
        // Keeps the last eight digits of the microsecond clock, zero-padded after 139, for an
        // 11-digit number; for example, 123456789012345 ns gives 123456789012 µs, then 56789012,
        // then 13956789012.
        return String.format("139%08d", Math.abs(System.nanoTime() / 1000 % 100000000L));
    }

    /** A new user, logged in on the server through an SMS code. */
    public static User freshUser() {
        String mobile = freshMobile();
        // The SMS request must come first because the captcha below is the code the fake server
        // recorded for this number.
        assertTrue(call(Core::getSmsCode, "mobile", mobile).isOK());
        Result r = call(Core::login, "type", "mobile", "user", mobile, "captcha", server.smsCode(mobile));
        // The logged-in User comes back serialized in the Result's bundle under "user".
        return (User) r.getBundle().getSerializable("user");
    }

    public static String freshToken() {
        return freshUser().getToken();
    }

    /** The URL whose image-loader bitmap the view shows, or null. */
    public static String shownUrl(ImageView v) {
        // Matches by bitmap identity against the loader's memory cache, and returns null when the
        // drawable isn't a BitmapDrawable or its bitmap isn't cached.
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        for (String key : cache.keys()) {
            if (v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() == cache.get(key)) {
                // Everything from the last underscore of the cache key is cut off, leaving the
                // URL.
                return key.substring(0, key.lastIndexOf('_'));
            }
        }
        return null;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static void assertStarted(Activity from, Class<?> cls) {
        // Consumes the next started intent, so a second call checks the one after it; it throws a
        // NullPointerException if nothing was started.
        assertEquals(cls.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
