/*
 * Checks how application start-up and the JSON models turn raw data into Var state. The first test
 * runs SingerApplication.onCreate twice on the same application. The first run has no stored
 * config: it expects the built-in three-button menu, the default version, the stored token and a
 * profile fetched from the fake server. The second run has a config and version stored in shared
 * preferences and expects those to take over. The second test feeds AppConfig.parse and
 * UpdateInfo.parse well-formed, partial and malformed JSON.
 */
package com.qualemex.app.wsgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.consts.Consts;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.AppConfig;
import com.qualemex.app.wsgs.models.UpdateInfo;
import com.qualemex.app.wsgs.utils.SharedPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest extends ApiTestBase {

    @Test
    public void startUsesDefaultOrStoredConfigAndFetchesTheStoredUsersProfile() {
        Application app = RuntimeEnvironment.getApplication();
        // Stored before onCreate so that start-up restores the token into Var.user and requests
        // that user's profile.
        SharedPUtils.putString(app, Consts.Param.TOKEN, "seed-token-2");
        // Reset so that the config seen after the first onCreate can only come from start-up
        // itself.
        Var.appConfig = new AppConfig();
        ((SingerApplication) app).onCreate();
        assertEquals(Arrays.asList("现场回顾", "听审报名", "花絮新闻"), names(Var.appConfig));
        // The default buttons' URLs are built from the server's base URL.
        assertEquals(Var.server.getBaseUrl() + "News/history/", Var.appConfig.buttonList.get(0).openUrl);
        assertEquals(Var.DEFAULT_CONFIG_VERSION, Var.appConfigVersion);
        assertEquals("seed-token-2", Var.user.getToken());
        // The profile arrives asynchronously, so the test pumps the looper until a nickname is
        // set.
        waitFor("profile", () -> Var.profile.getNickname() != null);
        assertFalse(Var.profile.getNickname().isEmpty());

        // Numbers are written as strings here ("1", "5", "3"); showTimes must still come out as
        // the int 3.
        SharedPUtils.putString(app, "getAppConfig", "{\"status\":\"1\",\"configVersion\":\"5\",\"screenimg\":"
                + "[{\"openUrl\":\"u\",\"showTimes\":\"3\"}],\"buttonList\":[{\"buttonName\":\"投票\"}]}");
        // The stored version matches the stored config's configVersion, and start-up adopts both.
        SharedPUtils.putString(app, Consts.App.APP_CONFIG_VERSION, "5");
        ((SingerApplication) app).onCreate();
        assertEquals(Arrays.asList("投票"), names(Var.appConfig));
        assertEquals(3, Var.appConfig.imageList.get(0).showTimes);
        assertEquals("5", Var.appConfigVersion);
    }

    @Test
    public void configAndUpdateInfoParsing() {
        // Empty input yields null rather than an empty config.
        assertNull(AppConfig.parse(""));
        AppConfig c = AppConfig.parse("{\"status\":1,\"configVersion\":\"3\",\"screenimg\":[{\"openUrl\":\"a\",\"showTimes\":\"3\","
                + "\"linkUrl\":\"l\",\"openModel\":\"web\"},{\"openUrl\":\"b\",\"showTimes\":2}],"
                + "\"buttonList\":[{\"buttonName\":\"n\",\"openUrl\":\"o\",\"buttonFlag\":\"f\"}]}");
        // status 1 maps to STATUS_UPDATE; it is a number here and a string in the first test.
        assertEquals(AppConfig.STATUS_UPDATE, c.status);
        assertEquals("3", c.configVersion);
        // showTimes is accepted both as a string ("3") and as a number (2).
        assertEquals(3, c.imageList.get(0).showTimes);
        assertEquals(2, c.imageList.get(1).showTimes);
        assertEquals(AppConfig.ImageInfo.WEB, c.imageList.get(0).openModel);
        // A missing linkUrl stays null, and a missing buttonDefault reads as NOT_DEFAULT.
        assertNull(c.imageList.get(1).linkUrl);
        assertEquals("o", c.buttonList.get(0).openUrl);
        assertEquals(AppConfig.MenuInfo.NOT_DEFAULT, c.buttonList.get(0).buttonDefault);
        assertEquals("f", c.buttonList.get(0).buttonFlag);
        // With no status, a null entry and an empty object in screenimg, only one image entry is
        // kept and status falls back to STATUS_LASTEST.
        AppConfig broken = AppConfig.parse("{\"configVersion\":\"4\",\"screenimg\":[{\"openUrl\":\"a\"},null,{}],\"buttonList\":[]}");
        assertEquals(AppConfig.STATUS_LASTEST, broken.status);
        assertEquals(1, broken.imageList.size());
        assertTrue(broken.isBtnListEmpty());

        // Each row holds the status, the expected isNeedUpdate and the expected isForceUpdate: 1
        // needs an update, 2 also forces it, and both 0 and the unknown 9 need none.
        String[][] flags = {{"0", "false", "false"}, {"1", "true", "false"}, {"2", "true", "true"}, {"9", "false", "false"}};
        for (String[] f : flags) {
            UpdateInfo u = UpdateInfo.parse("{\"status\":\"" + f[0] + "\",\"appVersion\":\"1.1\",\"openUrl\":\"x.apk\"}");
            // The status string is the assertion message, so a failure names its row.
            assertEquals(f[0], Boolean.parseBoolean(f[1]), u.isNeedUpdate());
            assertEquals(f[0], Boolean.parseBoolean(f[2]), u.isForceUpdate());
            assertEquals("x.apk", u.openUrl);
        }
        assertFalse(UpdateInfo.parse("{}").isNeedUpdate());
        // Non-JSON input such as an HTML page parses to null, while {} gives an object that needs
        // no update.
        assertNull(UpdateInfo.parse("<html></html>"));
    }

    private static List<String> names(AppConfig config) {
        List<String> names = new ArrayList<>();
        for (AppConfig.MenuInfo m : config.buttonList) {
            names.add(m.buttonName);
        }
        return names;
    }
}
