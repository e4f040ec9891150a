/*
 * Drives MainActivity under Robolectric and checks where each home-screen control sends the user.
 * Clicks are made on the real views, and the helpers then take the next Intent the activity
 * started, so each read must follow its own click in order. The first test waits for the banner
 * pager, both horizontal lists and the today's-hot title to fill from the test server before
 * checking the banner, list, hot-item and drawer routes. The other tests cover the login gate and
 * logout, exiting on a double back press, and the web page's script bridge, using helpers from
 * SplashAndUpdateTest.
 */
package com.qualemex.app.wsgs;

import static com.qualemex.app.wsgs.SplashAndUpdateTest.BASE;
import static com.qualemex.app.wsgs.SplashAndUpdateTest.expectExit;
import static com.qualemex.app.wsgs.SplashAndUpdateTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.qualemex.app.wsgs.activity.AllTopicActivity;
import com.qualemex.app.wsgs.activity.ApplyActivity;
import com.qualemex.app.wsgs.activity.CommonWebActivity;
import com.qualemex.app.wsgs.activity.DiscussionDetailActivity;
import com.qualemex.app.wsgs.activity.LoginActivity;
import com.qualemex.app.wsgs.activity.MainActivity;
import com.qualemex.app.wsgs.activity.RankActivity;
import com.qualemex.app.wsgs.activity.TopicDetailActivity;
import com.qualemex.app.wsgs.activity.UserCenterActivity;
import com.qualemex.app.wsgs.core.ServerConsts;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.Discussion;
import com.qualemex.app.wsgs.utils.SharedPUtils;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ApiTestBase {

    /**
     * Topic names indexed by the id read from an intent: index 0 is a blank filler so that ids 1
     * to 6 match entries 1 to 6.
     */
    private static final List<String> TOPICS = Arrays.asList("", "林小雨", "张晨", "王悦", "陈一鸣", "我心中的冠军", "海选现场花絮");

    /**
     * Each test sets this before using the helpers below, and all of them read from it.
     */
    private MainActivity main;

    /**
     * getNextStartedActivity removes the intent it returns, so each call moves on to the next
     * started activity and gives null when none is left.
     */
    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * If the click started nothing, next() returns null and getComponent throws, which fails the
     * test.
     */
    private String route(Runnable click) {
        click.run();
        return next().getComponent().getClassName();
    }

    /**
     * The count label ends in the unit character 人; removing it leaves an integer, so "12人" gives
     * 12.
     */
    private static int count(View topicRow) {
        String text = ((TextView) topicRow.findViewById(R.id.topic_num)).getText().toString();
        return Integer.parseInt(text.replace("人", ""));
    }

    private Intent clickBanner(int position) {
        // The banner widget's first child is its ViewPager.
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.convenientBanner)).getChildAt(0);
        // The banners come from a network request, so the adapter stays null until it returns.
        waitFor("banners", () -> pager.getAdapter() != null);
        ((View) pager.getAdapter().instantiateItem(pager, position)).performClick();
        return next();
    }

    private Intent clickDrawer(int position) {
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        // performItemClick with a null view still reaches the list's item listener for that
        // position.
        menu.performItemClick(null, position, 0);
        return next();
    }

    private boolean logoutRowShown() {
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        // Row 2 of the drawer is the logout row; building it fresh through the adapter shows the
        // visibility the adapter gives it for the current login state.
        return menu.getAdapter().getView(2, null, menu).getVisibility() == View.VISIBLE;
    }

    private String toolbarItem() {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.action_bar);
        // Fires the action_user menu item and returns the class name of the activity it opened.
        return route(() -> toolbar.getMenu().performIdentifierAction(R.id.action_user, 0));
    }

    @Test
    public void homeShowsListsAndRoutesEveryClick() {
        // The count is taken before start, so the check below holds whatever earlier tests
        // registered.
        int pushes = XGPushManager.registrations.size();
        main = SplashAndUpdateTest.startMain();
        // The server's default version is current, so no update dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(pushes + 1, XGPushManager.registrations.size());
        // The push service is started on the application context, so it is read from the
        // application's shadow, not the activity's.
        assertEquals(XGPushService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.convenientBanner)).getChildAt(0);
        HorizontalListView topics = (HorizontalListView) main.findViewById(R.id.hot_topic_listview);
        HorizontalListView discussions = (HorizontalListView) main.findViewById(R.id.hot_discussion_listview);
        TextView hotTitle = (TextView) main.findViewById(R.id.today_hot_title);
        ImageView hotImage = (ImageView) main.findViewById(R.id.today_hot);
        waitFor("home lists", () -> pager.getAdapter() != null && topics.getChildCount() > 0
                && discussions.getChildCount() > 0 && hotTitle.length() > 0);

        // Six banners: positions 0 to 2 route by class, 3 carries a bulletin URL, 4 a topic id and
        // 5 a discussion.
        assertEquals(6, pager.getAdapter().getCount());
        // No token is set here, so the first two banners land on LoginActivity; the login test
        // shows banner 0 reaching RankActivity once logged in.
        String[] routes = {LoginActivity.class.getName(), LoginActivity.class.getName(), AllTopicActivity.class.getName()};
        for (int i = 0; i < 3; i++) {
            assertEquals(routes[i], clickBanner(i).getComponent().getClassName());
        }
        assertEquals(BASE + "cms/bulletin?type=tieba", clickBanner(3).getStringExtra("url"));
        Intent topic = clickBanner(4);
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("1", topic.getStringExtra("id"));
        Intent disc = clickBanner(5);
        assertEquals(DiscussionDetailActivity.class.getName(), disc.getComponent().getClassName());
        assertEquals("1", ((Discussion) disc.getSerializableExtra("discussion")).getId());

        View row = topics.getChildAt(0);
        assertEquals("林小雨", ((TextView) row.findViewById(R.id.topic_name)).getText().toString());
        // Clicking the icon of the first row opens topic 1.
        row.findViewById(R.id.topic_icon).performClick();
        assertEquals("1", next().getStringExtra("id"));

        row = discussions.getChildAt(0);
        discussions.performItemClick(row, 0, 0);
        Intent open = next();
        assertEquals(DiscussionDetailActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isNeedRequest", false));
        // The row label is the discussion's nickname followed by " 说：", which ties the shown row
        // to the Discussion passed on.
        assertEquals(((Discussion) open.getSerializableExtra("discussion")).getNickname() + " 说：",
                ((TextView) row.findViewById(R.id.name)).getText().toString());

        hotImage.performClick();
        // The topic id from the hot image is checked three ways: against its title, the highest
        // count, and the image URL.
        String id = next().getStringExtra("id");
        assertEquals(TOPICS.get(Integer.parseInt(id)), hotTitle.getText().toString());
        // The hot topic must have the largest count of all rows; the check assumes rows are in id
        // order, so id n is child n-1.
        int most = 0;
        for (int i = 0; i < topics.getChildCount(); i++) {
            most = Math.max(most, count(topics.getChildAt(i)));
        }
        assertEquals(most, count(topics.getChildAt(Integer.parseInt(id) - 1)));
        // Ids up to 4 use the singer image and the rest the topic image, so id 3 gives
        // res/singer3.png and id 5 gives res/topic5.png.
        String url = BASE + "res/" + (Integer.parseInt(id) <= 4 ? "singer" : "topic") + id + ".png";
        // The drawable's bitmap must be the one cached for that exact URL, which proves this image
        // was loaded and not some other.
        waitFor("today's hot image", () -> hotImage.getDrawable() instanceof BitmapDrawable
                && MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache())
                .contains(((BitmapDrawable) hotImage.getDrawable()).getBitmap()));

        main.findViewById(R.id.live_audience_list).performClick();
        assertEquals(ServerConsts.bulletin_apply, next().getStringExtra("url"));
        main.findViewById(R.id.live_tieba_awards).performClick();
        assertEquals(ServerConsts.bulletin_tieba, next().getStringExtra("url"));
        // Drawer rows 0 and 1 open web pages with a URL and a title; row 2 is logout.
        Intent idea = clickDrawer(0);
        assertEquals(BASE + "idea", idea.getStringExtra("url"));
        assertEquals("意见反馈", idea.getStringExtra("title"));
        Intent about = clickDrawer(1);
        assertEquals(CommonWebActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(BASE + "about", about.getStringExtra("url"));
        assertEquals("关于我们", about.getStringExtra("title"));
    }

    @Test
    public void loginGatesAndDrawerLogout() {
        // A fresh activity with no token: every gated control goes to LoginActivity, while the
        // all-topics link stays open.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), toolbarItem());
        assertEquals(LoginActivity.class.getName(), route(() -> main.findViewById(R.id.apply).performClick()));
        assertEquals(LoginActivity.class.getName(), route(() -> main.findViewById(R.id.vote_layout).performClick()));
        assertEquals(AllTopicActivity.class.getName(), route(() -> main.findViewById(R.id.all_topic).performClick()));
        assertFalse(logoutRowShown());

        // Both the in-memory token and the stored one are set before the activity is rebuilt,
        // since the drawer and toolbar reflect the login state at creation.
        Var.user.setToken("seed-token-1");
        SharedPUtils.putString(main, "token", "seed-token-1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(logoutRowShown());
        assertEquals(UserCenterActivity.class.getName(), toolbarItem());
        assertEquals(RankActivity.class.getName(), route(() -> main.findViewById(R.id.vote_layout).performClick()));
        assertEquals(RankActivity.class.getName(), clickBanner(0).getComponent().getClassName());
        // Apply fetches stage info first, so the ApplyActivity intent appears only after that
        // request returns; the one-slot array lets the lambda keep the intent it took.
        main.findViewById(R.id.apply).performClick();
        Intent[] apply = new Intent[1];
        waitFor("stage info", () -> (apply[0] = next()) != null);
        assertEquals(ApplyActivity.class.getName(), apply[0].getComponent().getClassName());

        // A nickname is set so the logout can be seen clearing the profile.
        Var.profile.setNickname("小鹿");
        // Logout starts no activity; it clears the login, the nickname and the stored token, and
        // the drawer and toolbar go back to the logged-out state.
        assertNull(clickDrawer(2));
        assertFalse(Var.isLogin());
        assertNull(Var.profile.getNickname());
        assertEquals("", SharedPUtils.getString(main, "token", ""));
        assertFalse(logoutRowShown());
        assertEquals(LoginActivity.class.getName(), toolbarItem());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Waiting the full 2000 ms lets the window run out, so the second press counts as a first
        // press again and shows a second toast.
        idle(2000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // A third press inside the window must reach System.exit, which expectExit refuses.
        expectExit(() -> main.onBackPressed());
        assertTrue(main.isFinishing());
    }

    @Test
    public void webPageLoadsUrlWithTitleAndVersionForScripts() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The About drawer intent carries the URL and title into CommonWebActivity.
        Activity web = Robolectric.buildActivity(CommonWebActivity.class, clickDrawer(1)).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webview);
        TextView title = (TextView) web.findViewById(R.id.title_bar_title);
        assertEquals(BASE + "about", shadowOf(view).getLastLoadedUrl());
        assertEquals("关于我们", title.getText().toString());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // The activity registers itself under the name app, so page scripts can call getVersion on
        // it.
        CommonWebActivity app = (CommonWebActivity) shadowOf(view).getJavascriptInterface("app");
        assertSame(web, app);
        assertEquals("1.0", app.getVersion());
        // On API 17 and above, page script can reach only methods that carry @JavascriptInterface.
        assertTrue(CommonWebActivity.class.getMethod("getVersion").isAnnotationPresent(JavascriptInterface.class));
        // A title received by the chrome client replaces the intent's title in the bar.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "页面标题");
        assertEquals("页面标题", title.getText().toString());
    }
}
