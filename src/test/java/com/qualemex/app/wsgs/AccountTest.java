/*
 * Robolectric tests that drive the account screens end to end, using the server helpers inherited
 * from ApiTestBase. They cover phone, QQ and WeChat login, the user center list, options, profile
 * editing, the nickname gate and the header rules. Static state in Var.user and Var.profile, along
 * with the shared preference file, carries across screens, and most tests reach a screen through
 * fromMainMenu. Simulated time on the main looper is advanced explicitly with idle and idleFor.
 */
package com.qualemex.app.wsgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.qualemex.app.wsgs.activity.DiscussionDetailActivity;
import com.qualemex.app.wsgs.activity.LoginActivity;
import com.qualemex.app.wsgs.activity.MainActivity;
import com.qualemex.app.wsgs.activity.NewDiscussionActivity;
import com.qualemex.app.wsgs.activity.OptionActivity;
import com.qualemex.app.wsgs.activity.TopicDetailActivity;
import com.qualemex.app.wsgs.activity.UpdateUserinfoActivity;
import com.qualemex.app.wsgs.activity.UserCenterActivity;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.models.User;
import com.qualemex.app.wsgs.utils.SharedPUtils;
import com.qualemex.app.wsgs.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Jobs 5, 12, 13, 14: login, user center, options, profile editing. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ApiTestBase {

    /**
     * Application context used to read and write the same preference file the app uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneLoginCountsDownRefusesWrongCodeAndStoresToken() {
        LoginActivity login = (LoginActivity) fromMainMenu(LoginActivity.class).get();
        EditText code = login.findViewById(R.id.code);
        Button get = login.findViewById(R.id.obtain_ver_code_btn);
        String mobile = freshMobile();
        ((EditText) login.findViewById(R.id.phone)).setText(mobile);
        get.performClick();
        // The button shows 60 and is disabled once the code request goes out.
        waitFor("countdown", () -> "60".equals(get.getText().toString()));
        assertFalse(get.isEnabled());
        String sms = server.smsCode(mobile);
        assertNotNull(sms);
        // One simulated second moves the label to 59, so the countdown ticks once per second.
        // Sixty more seconds end it with the resend label and the button enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59", get.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(login.getString(R.string.resend_sms_code), get.getText().toString());
        assertTrue(get.isEnabled());

        // Prefixing 0 makes the code wrong. The refusal toast appears, Var stays logged out, and
        // the screen stays open.
        code.setText("0" + sms);
        login.findViewById(R.id.login_btn).performClick();
        waitFor("refusal", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Var.isLogin() || login.isFinishing());

        code.setText(sms);
        login.findViewById(R.id.login_btn).performClick();
        waitFor("login", login::isFinishing);
        // The correct code finishes the screen, and assertStored checks that the token and uid
        // reached both Var.user and the preferences.
        assertStored();
    }

    @Test
    public void qqAndWechatLoginThroughTheirStandIns() {
        LoginActivity login = (LoginActivity) fromMainMenu(LoginActivity.class).get();
        login.findViewById(R.id.qq).performClick();
        waitFor("qq login", login::isFinishing);
        String qqToken = assertStored();

        // A fresh User drops the QQ session, so the second login starts logged out.
        Var.user = new User();
        LoginActivity login2 = (LoginActivity) fromMainMenu(LoginActivity.class).get();
        login2.findViewById(R.id.weixin).performClick();
        // The WeChat button starts WXEntryActivity, and building it with that intent must finish
        // it during setup. The login screen then finishes with a token different from the QQ one.
        Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get().isFinishing());
        waitFor("wechat login", login2::isFinishing);
        assertFalse(qqToken.equals(assertStored()));
    }

    @Test
    public void loginScreenChecksPhoneAndCodeBeforeSending() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.phone);
        Button get = login.findViewById(R.id.obtain_ver_code_btn);
        String label = get.getText().toString(), invalid = login.getString(R.string.invalid_phone);
        // An empty number, ten digits, and eleven digits starting with 2 are all rejected.
        for (String bad : new String[] {"", "1380013800", "23800138000"}) {
            phone.setText(bad);
            get.performClick();
            assertEquals(invalid, ShadowToast.getTextOfLatestToast());
            // A rejected number leaves the button enabled with its original label, so no countdown
            // started.
            assertTrue(get.isEnabled() && label.equals(get.getText().toString()));
            // Resetting the toasts makes the next assertion prove that the login button shows its
            // own refusal.
            ShadowToast.reset();
            login.findViewById(R.id.login_btn).performClick();
            assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        }
        // A valid number with an empty code fails the code check instead. Idling afterwards lets
        // any posted work run before the test checks that nothing logged in.
        phone.setText("13800138000");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.invalid_sms_code), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Var.isLogin() || login.isFinishing());
    }

    @Test
    public void userCenterShowsProfileLikesOpensAndReloadsAfterDelete() throws Exception {
        Var.user.setToken("seed-token-1");
        String marker = "用户中心" + System.nanoTime();
        // Seeds a post through the API with a unique marker and two img tags between characters,
        // so the list rendering can be checked.
        Result added = call(Core::addDiscussion, "token", "seed-token-1", "topicid", "5", "content",
                "<p>" + marker + "<img src=\"a.jpg\"/>中<img src=\"b.jpg\"/>间</p>");
        String id = new JSONObject(added.getData()).getString("id");
        UserCenterActivity uc = (UserCenterActivity) fromMainMenu(UserCenterActivity.class).get();
        ListView list = uc.findViewById(R.id.my_discussion_list);
        ListAdapter adapter = list.getAdapter();
        // The header name comes from the seeded account's profile, and the newest post is expected
        // as the last row.
        waitFor("header and list", () -> "小鹿".equals(text(uc, R.id.name)) && adapter.getCount() > 0
                && text(adapter.getView(adapter.getCount() - 1, null, list), R.id.content).contains(marker));
        assertEquals("唱歌是我的快乐", text(uc, R.id.signature));
        assertEquals(R.drawable.icon_girl, icon(uc));
        assertEquals(2, ((LinearLayout) uc.findViewById(R.id.tag_layout)).getChildCount());
        waitFor("avatar", () -> Var.profile.getAvatar().equals(shownUrl(uc.findViewById(R.id.avatar))));

        int n = adapter.getCount();
        // The row text joins the pieces around the images, so img tags are dropped from the
        // displayed content.
        assertTrue(text(adapter.getView(n - 1, null, list), R.id.content).contains(marker + "中间"));
        adapter.getView(n - 1, null, list).findViewById(R.id.agree_btn).performClick();
        // Liking the row updates its count to 1.
        waitFor("like", () -> "1".equals(text(adapter.getView(n - 1, null, list), R.id.agree_num)));
        adapter.getView(n - 1, null, list).performClick();
        // Opening one's own post passes isMime as true and expects a result.
        ShadowActivity.IntentForResult open = shadowOf(uc).getNextStartedActivityForResult();
        assertTrue(open.intent.getBooleanExtra("isMime", false));
        DiscussionDetailActivity detail = Robolectric.buildActivity(DiscussionDetailActivity.class, open.intent).setup().get();
        // On this detail screen the action_vote menu item deletes the post, and the screen
        // finishes with RESULT_OK.
        tapMenu(detail, R.id.action_vote);
        waitFor("delete", detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Delivering that result to the user center triggers a reload that drops the deleted row.
        shadowOf(uc).receiveResult(open.intent, Activity.RESULT_OK, null);
        waitFor("reload", () -> adapter.getCount() == n - 1);
        assertEquals("讨论不存在", call(Core::getDiscussionDetail, "id", id).getMsg());
        // The same intent carrying post 1, which this account does not own, must be refused with a
        // toast and leave no dialog showing.
        Intent others = new Intent(open.intent).putExtra("discussion", call(Core::getDiscussionDetail, "id", "1").getBundle().getSerializable("discussion"));
        DiscussionDetailActivity refused = Robolectric.buildActivity(DiscussionDetailActivity.class, others).setup().get();
        tapMenu(refused, R.id.action_vote);
        waitFor("refusal", () -> "只能删除自己的讨论".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing() || ShadowAlertDialog.getLatestDialog().isShowing());

        // The option menu opens OptionActivity, and tapping the header opens the profile editor.
        tapMenu(uc, R.id.action_option);
        assertStarted(uc, OptionActivity.class);
        uc.findViewById(R.id.user_center_top).performClick();
        assertStarted(uc, UpdateUserinfoActivity.class);
    }

    @Test
    public void optionsOpenEditorOnlyWithProfileAndLogOut() {
        Var.user.setToken("seed-token-2");
        // The token and uid are also stored in preferences, so logout has something to remove.
        SharedPUtils.putString(app, "token", "seed-token-2");
        SharedPUtils.putString(app, "uid", "2");
        UserCenterActivity uc = (UserCenterActivity) fromMainMenu(UserCenterActivity.class).get();
        waitFor("profile", () -> "阿杰".equals(text(uc, R.id.name)));
        tapMenu(uc, R.id.action_option);
        OptionActivity options = (OptionActivity) next(uc, OptionActivity.class).get();
        options.findViewById(R.id.option_editinfo_cell).performClick();
        assertStarted(options, UpdateUserinfoActivity.class);
        User.Profile profile = Var.profile;
        // Without a profile, the edit cell only shows the log-in toast and starts nothing.
        Var.profile = null;
        options.findViewById(R.id.option_editinfo_cell).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(options).getNextStartedActivity());

        User before = Var.user;
        Var.profile = profile;
        // Logout clears both preference keys and replaces Var.user with a logged-out object. It
        // leaves a profile with no nickname and restarts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        options.findViewById(R.id.option_logout_cell).performClick();
        assertNull(SharedPUtils.getString(app, "token", null));
        assertNull(SharedPUtils.getString(app, "uid", null));
        assertFalse(before == Var.user || Var.isLogin());
        Intent main = shadowOf(options).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(Var.profile.getNickname());
        // After logout the edit cell is refused again, even though Var.profile is not null.
        options.findViewById(R.id.option_editinfo_cell).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(options).getNextStartedActivity());
    }

    @Test
    public void editProfileFromUserCenterPicksGenderUploadsAvatarAndSaves() throws Exception {
        String token = freshToken();
        Var.user.setToken(token);
        // The profile is seeded through the API, so the editor's prefilled values are known.
        call(Core::editProfile, "token", token, "nickname", "初始", "gender", "男", "address", "北京", "signature", "你好");
        ActivityController<? extends Activity> ucc = fromMainMenu(UserCenterActivity.class);
        Activity uc = ucc.get();
        waitFor("profile", () -> "初始".equals(text(uc, R.id.name)));
        uc.findViewById(R.id.user_center_top).performClick();
        // Pausing the user center lets the later resume show the saved changes.
        ucc.pause();
        UpdateUserinfoActivity edit = (UpdateUserinfoActivity) next(uc, UpdateUserinfoActivity.class).get();
        assertEquals("初始|男|北京|你好", text(edit, R.id.edit_nickname) + "|" + text(edit, R.id.edit_sex) + "|"
                + text(edit, R.id.edit_address) + "|" + text(edit, R.id.edit_motto));

        ((EditText) edit.findViewById(R.id.edit_nickname)).setText("");
        // An empty nickname is refused with a toast, and the editor stays open.
        tapMenu(edit, R.id.action_right);
        waitFor("refusal", () -> "昵称不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        edit.findViewById(R.id.update_sex_cell).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) ((LinearLayout) shadowOf(picker).getView()).getChildAt(0)).setValue(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("女", text(edit, R.id.edit_sex));

        // The test later reads the converted photo from external storage, so storage is marked
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // A 40x30 PNG is registered under a content Uri and returned as the chooser's pick.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        edit.findViewById(R.id.user_photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ImageView photo = edit.findViewById(R.id.user_photo);
        waitFor("avatar upload", () -> shownUrl(photo) != null && shownUrl(photo).contains("/res/u"));
        String url = shownUrl(photo);
        // The saved file starts with 0xFF, the JPEG start marker, and matches the uploaded bytes,
        // so the PNG is re-encoded before upload.
        byte[] jpeg = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "wsgs_photp.jpg").toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertArrayEquals(jpeg, new URL(url).openStream().readAllBytes());

        ((EditText) edit.findViewById(R.id.edit_nickname)).setText("新昵称");
        tapMenu(edit, R.id.action_right);
        // Saving finishes the editor and updates both Var.profile and the server copy with the new
        // nickname, gender and avatar url.
        waitFor("save", edit::isFinishing);
        assertEquals("新昵称|女|" + url, Var.profile.getNickname() + "|" + Var.profile.getGender() + "|" + Var.profile.getAvatar());
        User.Profile saved = (User.Profile) call(Core::getProfile, "token", token).getBundle().getSerializable("profile");
        assertEquals("新昵称|女|" + url, saved.getNickname() + "|" + saved.getGender() + "|" + saved.getAvatar());

        // Resuming the user center shows the edited name, the female icon and the new avatar.
        ucc.resume();
        assertEquals("新昵称", text(uc, R.id.name));
        assertEquals(R.drawable.icon_girl, icon(uc));
        waitFor("header avatar", () -> url.equals(shownUrl(uc.findViewById(R.id.avatar))));
    }

    @Test
    public void nicknameGateSendsUserWithoutNicknameToProfileEditor() {
        String token = freshToken();
        Var.user.setToken(token);
        // The fresh account's profile is loaded into Var.profile. The first tap then leads to the
        // editor, with a toast asking the user to complete the profile.
        Var.profile = (User.Profile) call(Core::getProfile, "token", token).getBundle().getSerializable("profile");
        TopicDetailActivity topic = Robolectric.buildActivity(TopicDetailActivity.class, new Intent().putExtra("id", "5")).setup().get();
        topic.findViewById(R.id.new_discussion).performClick();
        assertEquals("请先完善个人资料", ShadowToast.getTextOfLatestToast());
        assertStarted(topic, UpdateUserinfoActivity.class);
        // Once a nickname is set, the same button opens the new-post screen.
        Var.profile.setNickname("有名");
        topic.findViewById(R.id.new_discussion).performClick();
        assertStarted(topic, NewDiscussionActivity.class);
        // An empty token counts as logged out, so the login screen is opened even though a
        // nickname is set.
        Var.user.setToken("");
        topic.findViewById(R.id.new_discussion).performClick();
        assertStarted(topic, LoginActivity.class);
    }

    @Test
    public void headerShowsPlaceholdersAndGenderIconByRule() {
        // Built directly without a seeded account, so the header shows the placeholder name and
        // signature and hides the tag row.
        ActivityController<UserCenterActivity> c = Robolectric.buildActivity(UserCenterActivity.class).setup();
        UserCenterActivity uc = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uc.getString(R.string.edit_nick_name), text(uc, R.id.name));
        assertEquals(uc.getString(R.string.signature_empty), text(uc, R.id.signature));
        assertEquals(View.GONE, uc.findViewById(R.id.tag_layout).getVisibility());
        // Of these four values, null and 男 map to the boy icon, while 女 and the empty string both
        // give the girl icon.
        String[] genders = {null, "男", "女", ""};
        int[] icons = {R.drawable.icon_boy, R.drawable.icon_boy, R.drawable.icon_girl, R.drawable.icon_girl};
        for (int i = 0; i < genders.length; i++) {
            Var.profile.setGender(genders[i]);
            // Pausing and then resuming makes the header reread the gender.
            c.pause().resume();
            // The gender is the assertion message, so a failure names the case that broke.
            assertEquals(genders[i], icons[i], icon(uc));
        }
    }

    /**
     * Opens MainActivity, taps its user menu item, checks which screen it started, and builds that
     * screen.
     */
    private ActivityController<? extends Activity> fromMainMenu(Class<? extends Activity> cls) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapMenu(main, R.id.action_user);
        return next(main, cls);
    }

    private static void tapMenu(Activity a, int id) {
        // Idling 50 ms first lets posted toolbar setup run. performIdentifierAction returns false
        // when the item is missing or unhandled, which fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(((Toolbar) a.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0));
    }

    private static ActivityController<? extends Activity> next(Activity from, Class<? extends Activity> cls) {
        // Takes the next intent the activity started, checks its target class, then creates and
        // sets up that activity with it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Checks that Var.user is logged in with a non-empty uid and that the preference file holds
     * the same token and uid; returns the token.
     */
    private String assertStored() {
        String token = Var.user.getToken();
        assertTrue(Var.isLogin() && !Var.user.getUid().isEmpty());
        assertEquals(token, SharedPUtils.getString(app, "token", null));
        assertEquals(Var.user.getUid(), SharedPUtils.getString(app, "uid", null));
        return token;
    }

    private static int icon(Activity uc) {
        // Returns the resource id from which the gender ImageView's drawable was created.
        return shadowOf(((ImageView) uc.findViewById(R.id.sex)).getDrawable()).getCreatedFromResId();
    }
}
