package com.qualemex.app.wsgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.util.Base64;

import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.ServerConsts;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Discussion;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.models.User;
import com.qualemex.app.wsgs.net.HttpClient;
import com.qualemex.app.wsgs.net.Response;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CoreApiTest extends ApiTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void callsNoScreenUsesYetReachTheirEndpoints() throws Exception {
        String token = newUser();

        Result video = call(cb -> Core.uploadVideo(app, form("data", "data:video/mp4;base64," + b64("视频"),
                "type", "video", "biztype", "apply"), cb));
        String resUrl = video.getBundle().getString("resUrl");
        assertTrue(resUrl, resUrl.startsWith(Var.server.getBaseUrl() + "res/") && resUrl.endsWith(".mp4"));
        assertEquals("视频", new HttpClient().get(resUrl, null).getBodyString());
        Result file = call(cb -> Core.uploadResourceFile(app, form("data", "data:image/png;base64," + b64("图"),
                "type", "image", "biztype", "article"), cb));
        assertTrue(file.getBundle().getString("url").endsWith(".png"));

        Var.user.setToken(token);
        assertTrue(call(cb -> Core.addUser(app, form("likeSinger", "林小雨", "likeSong", "小幸运"), cb)).isOK());
        Object info = call(cb -> Core.getRecentStageUserinfo(app, form("token", token), cb)).getBundle().getSerializable("info");
        assertEquals("林小雨", new Gson().toJsonTree(info).getAsJsonObject().get("likeSinger").getAsString());

        assertTrue(call(cb -> Core.addDiscussion(app, form("token", token, "topicid", "6", "content", "初稿"), cb)).isOK());
        Discussion mine = mine(form("token", token));
        assertEquals("初稿", mine.getContent());
        assertTrue(call(cb -> Core.editDiscussion(app, form("token", token, "id", mine.getId(), "content", "改稿"), cb)).isOK());
        assertEquals("改稿", mine(form("token", token, "id", mine.getId())).getContent());

        Result comment = call(cb -> Core.addComment(app, form("token", token, "discussid", mine.getId(), "content", "评论"), cb));
        Bundle delete = form("token", token, "id", new JSONObject(comment.getData()).getString("id"));
        assertTrue(call(cb -> Core.deleteComment(app, delete, cb)).isOK());
        assertEquals("评论不存在", call(cb -> Core.deleteComment(app, delete, cb)).getMsg());
        assertTrue(call(cb -> Core.deleteDiscussion(app, form("token", token, "id", mine.getId()), cb)).isOK());
    }

    @Test
    public void httpErrorsMapToResultCodes() {
        HttpClient http = new HttpClient();
        Response missing = http.post(Var.server.getBaseUrl() + "no/such/path", new Bundle());
        assertEquals(404, missing.getCode());
        assertEquals(404, missing.getResult().getCode());
        assertNull(missing.getBodyString());

        Response html = http.get(ServerConsts.bulletin_apply, null);
        assertEquals(200, html.getCode());
        assertEquals(-1, html.getResult().getCode());
        assertTrue(html.getBodyString().contains("<html>"));

        Response refused = http.post(ServerConsts.user_smscaptcha, form("mobile", "123"));
        assertEquals(200, refused.getCode());
        assertEquals(1, refused.getResult().getCode());
        assertEquals("手机号码格式不正确", refused.getResult().getMsg());

        // through the proxy any host reaches the fake server, so the lookup is made without it
        String unknown = "http://no-such-host.invalid/cms/banner";
        assertTrue(http.post(unknown, new Bundle()).isOK());
        String proxy = System.clearProperty("http.proxyHost");
        try {
            Response resp = http.post(unknown, new Bundle());
            assertSame(Result.UNKNOWN_HOST, resp.getResult());
            assertEquals(-4, resp.getCode());
            assertFalse(resp.isOK());
        } finally {
            System.setProperty("http.proxyHost", proxy);
        }
    }

    private Discussion mine(Bundle params) {
        return (Discussion) call(cb -> Core.getMineDiscussion(app, params, cb)).getBundle().getSerializable("discussion");
    }

    private String newUser() {
        String mobile = String.format("139%08d", System.nanoTime() / 1000 % 100000000);
        assertTrue(call(cb -> Core.getSmsCode(app, form("mobile", mobile), cb)).isOK());
        Result login = call(cb -> Core.login(app, form("type", "mobile", "user", mobile, "captcha", server.smsCode(mobile)), cb));
        return ((User) login.getBundle().getSerializable("user")).getToken();
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static Bundle form(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            b.putString(kv[i], kv[i + 1]);
        }
        return b;
    }

    private static Result call(Consumer<CommonCallback> request) {
        AtomicReference<Result> answer = new AtomicReference<>();
        request.accept(answer::set);
        waitFor("answer", () -> answer.get() != null);
        return answer.get();
    }
}
