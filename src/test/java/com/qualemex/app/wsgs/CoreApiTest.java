/*
 * Exercises Core API calls and HttpClient against the test server set up by ApiTestBase. One test
 * runs a chain of calls with one token: uploads, saving the profile, and a discussion and comment
 * lifecycle, each checked by a follow-up read. Another checks how a 404, an HTML page, a server
 * refusal and an unresolvable host become Response and Result codes. The last checks that Json
 * rejects the wrong top-level kind and how encodePostBody lays out multipart bodies.
 */
package com.qualemex.app.wsgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.ServerConsts;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.Discussion;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.net.HttpClient;
import com.qualemex.app.wsgs.net.Json;
import com.qualemex.app.wsgs.net.Response;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreApiTest extends ApiTestBase {

    @Test
    public void callsNoScreenUsesYetReachTheirEndpoints() throws Exception {
        // The token is fetched first because every later call that passes it, and the addUser step
        // that reads it from Var.user, needs a logged-in session.
        String token = freshToken();

        Result video = call(Core::uploadVideo, "data", "data:video/mp4;base64," + b64("视频"), "type", "video", "biztype", "apply");
        String resUrl = video.getBundle().getString("resUrl");
        // The stored file is served under the base URL's res/ path with an extension matching the
        // MIME type, and fetching it back proves the decoded bytes equal the text that was sent.
        assertTrue(resUrl, resUrl.startsWith(Var.server.getBaseUrl() + "res/") && resUrl.endsWith(".mp4"));
        assertEquals("视频", new HttpClient().get(resUrl, null).getBodyString());
        Result file = call(Core::uploadResourceFile, "data", "data:image/png;base64," + b64("图"), "type", "image", "biztype", "article");
        assertTrue(file.getBundle().getString("url").endsWith(".png"));

        // addUser is given no token argument, so the token goes on Var.user first; the read below
        // proves the save through the likeSinger field.
        Var.user.setToken(token);
        assertTrue(call(Core::addUser, "likeSinger", "林小雨", "likeSong", "小幸运").isOK());
        Object info = call(Core::getRecentStageUserinfo, "token", token).getBundle().getSerializable("info");
        // The info value is only known to be Serializable, so Gson turns it into a JSON tree to
        // read one field by name.
        assertEquals("林小雨", new Gson().toJsonTree(info).getAsJsonObject().get("likeSinger").getAsString());

        assertTrue(call(Core::addDiscussion, "token", token, "topicid", "6", "content", "初稿").isOK());
        // The discussion is read back with just the token, and after the edit with its id as well,
        // so each step is checked against the server's copy.
        Discussion mine = mine("token", token);
        assertEquals("初稿", mine.getContent());
        assertTrue(call(Core::editDiscussion, "token", token, "id", mine.getId(), "content", "改稿").isOK());
        assertEquals("改稿", mine("token", token, "id", mine.getId()).getContent());

        Result comment = call(Core::addComment, "token", token, "discussid", mine.getId(), "content", "评论");
        // addComment's new id comes only from the raw data JSON, not from the bundle.
        String id = new JSONObject(comment.getData()).getString("id");
        assertTrue(call(Core::deleteComment, "token", token, "id", id).isOK());
        // Deleting the same id again is refused with the server's message, which shows the first
        // delete really removed it.
        assertEquals("评论不存在", call(Core::deleteComment, "token", token, "id", id).getMsg());
        assertTrue(call(Core::deleteDiscussion, "token", token, "id", mine.getId()).isOK());
    }

    /**
     * Covers each way a reply can go wrong: an HTTP error status, a body that is not JSON, a JSON
     * refusal, and a host that does not resolve.
     */
    @Test
    public void httpErrorsMapToResultCodes() {
        HttpClient http = new HttpClient();
        Response missing = http.post(Var.server.getBaseUrl() + "no/such/path", new Bundle());
        assertEquals(404, missing.getCode());
        // A non-200 status is copied into the Result code, and no body is kept.
        assertEquals(404, missing.getResult().getCode());
        assertNull(missing.getBodyString());

        Response html = http.get(ServerConsts.bulletin_apply, null);
        assertEquals(200, html.getCode());
        // An HTML body with status 200 cannot be read as the JSON envelope, so the Result code is
        // -1 while the HTTP code stays 200.
        assertEquals(-1, html.getResult().getCode());
        assertTrue(html.getBodyString().contains("<html>"));

        Response refused = http.post(ServerConsts.user_smscaptcha, form("mobile", "123"));
        assertEquals(200, refused.getCode());
        // The transport succeeds, but the server's own code 1 and its message for a badly formed
        // phone number come through getResult.
        assertEquals(1, refused.getResult().getCode());
        assertEquals("手机号码格式不正确", refused.getResult().getMsg());

        // through the proxy any host reaches the fake server, so the lookup is made without it
        String unknown = "http://no-such-host.invalid/cms/banner";
        assertTrue(http.post(unknown, new Bundle()).isOK());
        // clearProperty returns the old value, so the finally block can put the proxy back for the
        // other tests.
        String proxy = System.clearProperty("http.proxyHost");
        try {
            Response resp = http.post(unknown, new Bundle());
            // A failed lookup gives the shared UNKNOWN_HOST instance, and the Response reports its
            // code -4 and is not OK.
            assertSame(Result.UNKNOWN_HOST, resp.getResult());
            assertEquals(-4, resp.getCode());
            assertFalse(resp.isOK());
        } finally {
            System.setProperty("http.proxyHost", proxy);
        }
    }

    @Test
    public void jsonOfTheOtherKindIsNullAndPostBodiesAreClosed() {
        // Json.parse takes only an object and parseAsArray only an array; the other kind gives
        // null instead of an exception.
        assertNull(Json.parse("[1]"));
        assertNull(Json.parseAsArray("{}"));
        // With boundary B and an empty prefix, one field makes one part: the boundary line,
        // Content-Disposition with the bare name, a blank line, the value, then the closing --B--
        // line, each ending in CRLF.
        assertEquals("--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--B--\r\n",
                HttpClient.encodePostBody(form("a", "1"), "B", ""));
        // A non-empty third argument wraps each field name as prefix[key], so key k with prefix d
        // becomes d[k].
        assertTrue(HttpClient.encodePostBody(form("k", "v"), "B", "d").contains("; name=\"d[k]\"\r\n"));
    }

    /**
     * Calls getMineDiscussion with the given key/value pairs and casts the bundle's discussion
     * entry.
     */
    private static Discussion mine(String... kv) {
        return (Discussion) call(Core::getMineDiscussion, kv).getBundle().getSerializable("discussion");
    }

    /**
     * The text is encoded from its UTF-8 bytes, and NO_WRAP keeps the data URL on one line with no
     * newline characters.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
