/*
 * Drives the topic screens under Robolectric against the ApiTestBase server: the all-topics list,
 * topic detail, ranking, discussion detail and new-discussion screens. Helpers reach each screen's
 * PullToRefreshListView, read its last header view and the rows of its wrapped adapter, and follow
 * each started intent by building the next activity from it. Tests therefore chain screens the way
 * a user taps through them. Server answers are swapped for a while by serving, which starts a
 * second loopback HttpServer and points http.proxyPort at it, then restores the base server's
 * port. Tests write shared state in Var (user token, profile nickname) and in server fields such
 * as voteOpenAt, which is restored in a finally block.
 */
package com.qualemex.app.wsgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualemex.app.wsgs.activity.AllTopicActivity;
import com.qualemex.app.wsgs.activity.CommonWebActivity;
import com.qualemex.app.wsgs.activity.DiscussionDetailActivity;
import com.qualemex.app.wsgs.activity.LoginActivity;
import com.qualemex.app.wsgs.activity.MainActivity;
import com.qualemex.app.wsgs.activity.NewDiscussionActivity;
import com.qualemex.app.wsgs.activity.RankActivity;
import com.qualemex.app.wsgs.activity.TopicDetailActivity;
import com.qualemex.app.wsgs.activity.UpdateUserinfoActivity;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.Discussion;
import com.qualemex.app.wsgs.models.Rank;
import com.qualemex.app.wsgs.models.RankSinger;
import com.qualemex.app.wsgs.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import cn.iwgang.countdownview.CountdownView;

@RunWith(RobolectricTestRunner.class)
public class TopicTest extends ApiTestBase {

    @Test
    public void allTopicsFillGridAndRowsRefreshAndOpen() throws Exception {
        AllTopicActivity all = allTopics();
        View grid = row(all, 0);
        int[] slots = {R.id.singer1, R.id.singer2, R.id.singer3, R.id.singer4, R.id.singer5, R.id.singer6, R.id.singer7, R.id.singer8};
        String[] singers = {"林小雨", "张晨", "王悦", "陈一鸣"};
        for (int i = 0; i < 8; i++) {
            View slot = grid.findViewById(slots[i]);
            // Slots past the number of singer topics are GONE: with four singers, slots 0-3 are
            // visible and slots 4-7 are gone.
            assertEquals(i < 4 ? View.VISIBLE : View.GONE, slot.getVisibility());
            if (i < 4) assertEquals(singers[i], text(slot, R.id.name));
        }
        assertEquals("我心中的冠军", text(row(all, 1), R.id.topic_name));
        assertEquals("海选现场花絮", text(row(all, 2), R.id.topic_name));

        pull(all);
        // A successful pull refills from the server with the same seed, so the count stays at one
        // grid row plus two topic rows, which is 3.
        assertEquals(3, rows(all).getCount());
        // The server answers errno 1. The screen must toast errmsg and keep its previous rows,
        // which the next two lines check.
        refusing("话题服务维护中", () -> pull(all));
        assertEquals("话题服务维护中", ShadowToast.getTextOfLatestToast());
        assertEquals("海选现场花絮", text(row(all, 2), R.id.topic_name));

        grid.findViewById(R.id.singer2).performClick();
        // The second grid slot opens topic id "2", and the icon of row 2 opens id "6". openTopic
        // relies on this slot and row mapping.
        assertEquals("2", next(all, TopicDetailActivity.class).getIntent().getStringExtra("id"));
        row(all, 2).findViewById(R.id.topic_icon).performClick();
        assertEquals("6", next(all, TopicDetailActivity.class).getIntent().getStringExtra("id"));
    }

    @Test
    public void allTopicsSplitSingersFromOthers() throws Exception {
        AllTopicActivity all = Robolectric.buildActivity(AllTopicActivity.class).setup().get();
        waitFor("topics", () -> rows(all).getCount() == 3);
        String common = "{\"id\":\"7\",\"title\":\"乐评\",\"type\":\"common\"}", nine = "";
        // Each entry keeps a trailing comma. Case 1 trims it, and case 3 needs it to append the
        // common topic.
        for (int i = 1; i <= 9; i++) nine += "{\"id\":\"" + i + "\",\"title\":\"歌手" + i + "\",\"type\":\"singer\"},";
        // The four replies are: nothing, nine singers, one common topic, and nine singers plus one
        // common topic. They yield 0, 1, 1 and 2 rows.
        String[] lists = {"", nine.substring(0, nine.length() - 1), common, nine + common};
        int[] counts = {0, 1, 1, 2};
        for (int n = 0; n < lists.length; n++) {
            serving("{\"errno\":0,\"errmsg\":\"\",\"data\":[" + lists[n] + "]}", () -> pull(all));
            assertEquals(lists[n], counts[n], rows(all).getCount());
            // Odd cases start with the singer grid (type 0). Even cases report type 1 at position
            // 0, including the empty reply, where no row exists.
            assertEquals(n % 2 == 1 ? 0 : 1, rows(all).getItemViewType(0));
            if (n == 2) assertEquals("乐评", text(row(all, 0), R.id.topic_name));
        }
        // After the last reply, nine singers fill the grid's eight slots. The last slot, singer8,
        // shows the eighth singer.
        View slot = row(all, 0).findViewById(R.id.singer8);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals("歌手8", text(slot, R.id.name));
        assertEquals("乐评", text(row(all, 1), R.id.topic_name));
    }

    @Test
    public void topicDetailShowsImageVideoAndSingerHeaders() {
        TopicDetailActivity singer = openTopic(0);
        waitFor("rank info", () -> text(header(singer), R.id.rank_num).length() > 0);
        RankSinger first = null;
        // Looks up the ranking entry for topic id 1, the topic behind grid slot 0. The header's
        // vote count and rank must equal the server's values for it.
        for (RankSinger s : ranking().getVote()) if ("1".equals(s.getTopicid())) first = s;
        assertEquals(first.getCount(), text(header(singer), R.id.vote_num));
        assertEquals(first.getRank(), text(header(singer), R.id.rank_num));
        assertEquals("林小雨", text(singer, R.id.title_bar_title));
        assertEquals("林小雨", text(header(singer), R.id.title));
        assertEquals(View.VISIBLE, header(singer).findViewById(R.id.singer_rank_info).getVisibility());
        assertNotNull(menu(singer).findItem(R.id.action_vote));
        // shownUrl is polled because the header image is fetched asynchronously. The test only
        // passes once the photo URL under BASE is the one shown.
        waitFor("topic image", () -> (BASE + "res/photo1.png").equals(shownUrl(header(singer).findViewById(R.id.image))));

        TopicDetailActivity video = openTopic(1);
        waitFor("video topic", () -> "张晨".equals(text(video, R.id.title_bar_title)));
        // Tapping the image of a video topic reveals the header WebView. The HTML it loads must
        // embed the mp4 URL.
        header(video).findViewById(R.id.image).performClick();
        WebView web = header(video).findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadData().data.contains(BASE + "res/singer2.mp4"));

        TopicDetailActivity common = openTopic(4);
        waitFor("common topic", () -> "我心中的冠军".equals(text(common, R.id.title_bar_title)));
        assertEquals("说说你心中的冠军是谁，为什么？", text(header(common), R.id.detail));
        // Common topics hide the rank block and never add the vote action to the toolbar menu.
        assertEquals(View.GONE, header(common).findViewById(R.id.singer_rank_info).getVisibility());
        assertNull(menu(common).findItem(R.id.action_vote));
    }

    @Test
    public void topicDetailPagesBothOrdersLikesAndReloadsAfterNewDiscussion() throws Exception {
        String token = freshToken();
        // Counts the discussions already on topic 4 in one large page, so earlier tests' posts are
        // included.
        int total = ((List<?>) call(Core::getDiscussionList, "topicid", "4", "perpage", "100").getBundle().getSerializable("list")).size();
        // Posts filler discussions until at least 11 exist, so a second page of at least one row
        // is guaranteed.
        for (; total < 11; total++) call(Core::addDiscussion, "token", token, "topicid", "4", "content", "第" + total + "条");
        // Pages hold 10 rows, so two pages show at most 20. For example, 11 discussions give 11,
        // and 25 give 20.
        int two = Math.min(total, 20);
        // Index 3 is the fourth grid slot; the intent checked below shows it carries topic id "4".
        TopicDetailActivity t = openTopic(3);
        waitFor("hot page 1", () -> rows(t).getCount() == 10);
        // A refused next-page load must keep page 1's 10 rows and toast the server message.
        refusing("讨论服务维护中", () -> pull(t));
        assertEquals("讨论服务维护中", ShadowToast.getTextOfLatestToast());
        assertEquals(10, rows(t).getCount());
        // On this screen a pull loads the next page, so the count grows from 10 to two.
        pull(t);
        assertEquals(two, rows(t).getCount());

        header(t).findViewById(R.id.sort_by_time).performClick();
        waitFor("time page 1", () -> rows(t).getCount() == 10);
        refusing("讨论服务维护中", () -> pull(t));
        assertEquals(10, rows(t).getCount());
        pull(t);
        assertEquals(two, rows(t).getCount());
        // Switching back to hot order shows the two pages already loaded for it, with no reload to
        // page 1.
        header(t).findViewById(R.id.sort_by_hot).performClick();
        assertEquals(two, rows(t).getCount());

        // With no token, liking goes to LoginActivity. With a token but no nickname, it goes to
        // UpdateUserinfoActivity with a toast. Only a nickname lets the request reach the server.
        row(t, 0).findViewById(R.id.agree_btn).performClick();
        assertStarted(t, LoginActivity.class);
        Var.user.setToken(token);
        row(t, 0).findViewById(R.id.agree_btn).performClick();
        assertStarted(t, UpdateUserinfoActivity.class);
        assertEquals("请先完善个人资料", ShadowToast.getTextOfLatestToast());
        Var.profile.setNickname("路人");
        // Reads the like count shown before liking. The count must rise by exactly one, and the
        // server's refusal of a second like must leave it unchanged.
        int likes = Integer.parseInt(text(row(t, 0), R.id.agree_num));
        row(t, 0).findViewById(R.id.agree_btn).performClick();
        waitFor("like", () -> text(row(t, 0), R.id.agree_num).equals(String.valueOf(likes + 1)));
        assertEquals("赞成功", ShadowToast.getTextOfLatestToast());
        row(t, 0).findViewById(R.id.agree_btn).performClick();
        waitFor("second like refused", () -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(String.valueOf(likes + 1), text(row(t, 0), R.id.agree_num));

        t.findViewById(R.id.new_discussion).performClick();
        Intent post = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals(NewDiscussionActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("4", post.getStringExtra("id"));
        // A RESULT_OK from the post screen makes the topic reload from page 1 in hot order. Time
        // order is reloaded too when selected next.
        shadowOf(t).receiveResult(post, Activity.RESULT_OK, null);
        waitFor("reload", () -> rows(t).getCount() == 10);
        header(t).findViewById(R.id.sort_by_time).performClick();
        waitFor("time reload", () -> rows(t).getCount() == 10);

        // For topic id "404", which the seed lacks, the reload after a post leaves the list empty.
        TopicDetailActivity missing = Robolectric.buildActivity(TopicDetailActivity.class, new Intent().putExtra("id", "404")).setup().get();
        missing.findViewById(R.id.new_discussion).performClick();
        shadowOf(missing).receiveResult(shadowOf(missing).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(0, rows(missing).getCount());
    }

    @Test
    public void webScreensResumeTheirWebViewWhenTheUserComesBack() {
        // One intent carries url, id and a discussion fetched from the server, so each of the
        // three screens can be built from it.
        Intent intent = new Intent().putExtra("url", BASE + "about").putExtra("id", "2")
                .putExtra("discussion", call(Core::getDiscussionDetail, "id", "1").getBundle().getSerializable("discussion"));
        for (Class<? extends Activity> screen : List.of(CommonWebActivity.class, TopicDetailActivity.class, DiscussionDetailActivity.class)) {
            // A pause followed by resume must forward onResume to the WebView. CommonWebActivity
            // holds it in its content view, and the other two screens hold it in the list header.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup().pause().resume();
            View holder = screen == CommonWebActivity.class ? c.get().findViewById(android.R.id.content) : header(c.get());
            assertTrue(screen.getSimpleName(), shadowOf((WebView) holder.findViewById(R.id.webview)).wasOnResumeCalled());
        }
    }

    @Test
    public void rankShowsRowsHistoryVotesAndOpensTopics() {
        String token = freshToken();
        call(Core::voteForSinger, "token", token, "id", "2");
        Var.user.setToken(token);
        TopicDetailActivity topic = openTopic(0);
        // The vote menu item appears only once the topic has loaded, so the test polls for it
        // before tapping.
        waitFor("vote menu", () -> menu(topic).findItem(R.id.action_vote) != null);
        assertTrue(menu(topic).performIdentifierAction(R.id.action_vote, 0));
        RankActivity rank = next(topic, RankActivity.class);
        // Waits for both the four ranking rows and the voted-singer history in Var.mVotedSinger,
        // which drives each row's voted state.
        waitFor("ranking and history", () -> rows(rank).getCount() == 4 && Var.mVotedSinger.containsKey("2"));
        RankSinger[] singers = ranking().getVote();
        // Picks the first singer not yet voted for: row 1 if singer 2 is at the top, otherwise row
        // 0.
        int target = "2".equals(singers[0].getId()) ? 1 : 0;
        for (int i = 0; i < 4; i++) {
            View v = row(rank, i);
            // Row i shows the drawable named rank_(i+1), so row 0 shows rank_1 and row 3 shows
            // rank_4.
            assertEquals(rank.getResources().getIdentifier("rank_" + (i + 1), "drawable", rank.getPackageName()), shadowOf(((ImageView) v.findViewById(R.id.rank_num)).getDrawable()).getCreatedFromResId());
            assertEquals(singers[i].getName(), text(v, R.id.singer_name));
            assertEquals(singers[i].getCount(), text(v, R.id.singer_vote));
            boolean voted = "2".equals(singers[i].getId());
            assertEquals(voted ? "已投票" : "投票", text(v, R.id.vote_status_detail));
            assertEquals(!voted, v.findViewById(R.id.vote_btn).isEnabled());
        }
        TextView notice = rank.findViewById(R.id.vote_tip_buttom);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("每位用户可为每位选手投一票，票数实时更新", notice.getText().toString());
        assertEquals(View.GONE, rank.findViewById(R.id.tip).getVisibility());

        int before = Integer.parseInt(singers[target].getCount());
        row(rank, target).findViewById(R.id.vote_btn).performClick();
        // A successful vote adds one to the row's shown count, for example from 10 to 11, toasts
        // success and disables that row's button.
        waitFor("vote", () -> text(row(rank, target), R.id.singer_vote).equals(String.valueOf(before + 1)));
        assertEquals("投票成功", ShadowToast.getTextOfLatestToast());
        assertFalse(row(rank, target).findViewById(R.id.vote_btn).isEnabled());

        // performItemClick positions include the list's header, so position 1 is singers[0] and
        // position 4 is singers[3].
        list(rank).performItemClick(null, 1, 0);
        assertEquals(singers[0].getTopicid(), next(rank, TopicDetailActivity.class).getIntent().getStringExtra("id"));
        list(rank).performItemClick(null, 4, 0);
        assertEquals(singers[3].getTopicid(), next(rank, TopicDetailActivity.class).getIntent().getStringExtra("id"));
    }

    @Test
    public void rankBeforeVotingOpensShowsDaysOrCountdownAndRefusesVotes() throws Exception {
        long saved = server.voteOpenAt;
        try {
            Var.user.setToken(freshToken());
            // Two days and one hour ahead shows whole days, "2日后…", and keeps the countdown
            // hidden.
            server.voteOpenAt = System.currentTimeMillis() + 2 * 86400_000L + 3600_000L;
            RankActivity days = Robolectric.buildActivity(RankActivity.class).setup().get();
            waitFor("day tip", () -> days.findViewById(R.id.tip).getVisibility() == View.VISIBLE && rows(days).getCount() == 4);
            assertEquals("2日后开启投票通道", text(days, R.id.tip_info));
            assertEquals(View.GONE, days.findViewById(R.id.time).getVisibility());
            String count = text(row(days, 0), R.id.singer_vote);
            row(days, 0).findViewById(R.id.vote_btn).performClick();
            waitFor("refusal", () -> "投票通道尚未开启".equals(ShadowToast.getTextOfLatestToast()));
            // The refused vote must change neither the count nor the row's "投票" label.
            assertEquals(count, text(row(days, 0), R.id.singer_vote));
            assertEquals("投票", text(row(days, 0), R.id.vote_status_detail));

            // One hour ahead is under a day, so the countdown is shown instead. Its remaining time
            // must lie between 3500 and 3600 seconds, allowing for elapsed test time.
            server.voteOpenAt = System.currentTimeMillis() + 3600_000L;
            RankActivity soon = Robolectric.buildActivity(RankActivity.class).setup().get();
            waitFor("countdown", () -> soon.findViewById(R.id.tip).getVisibility() == View.VISIBLE);
            assertEquals("后开启投票通道", text(soon, R.id.tip_info));
            CountdownView time = soon.findViewById(R.id.time);
            assertEquals(View.VISIBLE, time.getVisibility());
            assertTrue(time.getRemainTime() > 3500_000L && time.getRemainTime() <= 3600_000L);
            // A reply whose data is an empty string must leave the ranking with zero rows and no
            // crash.
            serving("{\"errno\":0,\"errmsg\":\"\",\"data\":\"\"}", () -> {
                soon.getRankList();
                waitFor("empty ranking", () -> rows(soon).getCount() == 0);
            });
        } finally {
            server.voteOpenAt = saved;
        }
    }

    @Test
    public void discussionDetailShowsServerCopyImagesCommentsSendsAndLikes() {
        TopicDetailActivity topic = openTopic(0);
        waitFor("discussions", () -> rows(topic).getCount() >= 2);
        View first = row(topic, 0);
        assertTrue(text(first, R.id.content).startsWith("小雨的高音太稳了"));
        // Liking through the API before opening makes the server's like count one higher than the
        // copy in the intent. Seeing likes in the header proves the screen refetched.
        call(Core::likeDiscussion, "token", freshToken(), "id", "1");
        first.performClick();
        DiscussionDetailActivity d = next(topic, DiscussionDetailActivity.class);
        int likes = Integer.parseInt(((Discussion) d.getIntent().getSerializableExtra("discussion")).getLike()) + 1;
        waitFor("server copy and comments", () -> text(header(d), R.id.agree_num).equals("" + likes) && rows(d).getCount() >= 2);
        assertEquals("阿杰", text(header(d), R.id.name));
        assertEquals(1, ((LinearLayout) header(d).findViewById(R.id.tag_layout)).getChildCount());
        assertEquals("小鹿 说：", text(row(d, 0), R.id.name));
        int comments = rows(d).getCount();
        // A pull here must not duplicate comments: the count is unchanged afterward.
        pull(d);
        assertEquals(comments, rows(d).getCount());
        waitFor("inline image", () -> {
            Spanned c = (Spanned) ((TextView) header(d).findViewById(R.id.content)).getText();
            ImageSpan[] spans = c.getSpans(0, c.length(), ImageSpan.class);
            // The content's single inline image is laid out at the full screen width reported by
            // Utils.
            return spans.length == 1 && spans[0].getDrawable().getBounds().width() == Utils.getScreenWidth(d);
        });
        // Discussion detail keeps the vote item in its menu but hidden.
        assertFalse(menu(d).findItem(R.id.action_vote).isVisible());

        d.findViewById(R.id.send_btn).performClick();
        assertStarted(d, LoginActivity.class);
        Var.user.setToken(freshToken());
        d.findViewById(R.id.send_btn).performClick();
        assertStarted(d, UpdateUserinfoActivity.class);
        Var.profile.setNickname("路人");
        // With login and profile in place, an empty comment is refused locally with a toast.
        d.findViewById(R.id.send_btn).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        EditText input = d.findViewById(R.id.comment_input);
        input.setText("好听");
        d.findViewById(R.id.send_btn).performClick();
        waitFor("comment", () -> rows(d).getCount() == comments + 1);
        // The new comment is appended after the existing ones, and the input is cleared.
        assertEquals("好听", text(row(d, comments), R.id.content));
        assertEquals("", input.getText().toString());
        header(d).findViewById(R.id.agree_btn).performClick();
        waitFor("like", () -> text(header(d), R.id.agree_num).equals("" + (likes + 1)));

        TopicDetailActivity video = openTopic(1);
        waitFor("video discussion", () -> rows(video).getCount() > 0);
        row(video, 0).performClick();
        DiscussionDetailActivity v = next(video, DiscussionDetailActivity.class);
        // A discussion on the video topic plays the same mp4 through the header WebView.
        header(v).findViewById(R.id.image).performClick();
        assertTrue(shadowOf((WebView) header(v).findViewById(R.id.webview)).getLastLoadData().data.contains(BASE + "res/singer2.mp4"));
    }

    @Test
    public void newDiscussionCountsUploadsPhotoAndPostsHtml() throws Exception {
        // The photo flow below runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Var.user.setToken(freshToken());
        Var.profile.setNickname("新人");
        // Index 5 is the second common-topic row, which opens topic id "6".
        TopicDetailActivity t = openTopic(5);
        waitFor("discussions", () -> rows(t).getCount() > 0);
        t.findViewById(R.id.new_discussion).performClick();
        Intent post = shadowOf(t).getNextStartedActivityForResult().intent;
        NewDiscussionActivity n = Robolectric.buildActivity(NewDiscussionActivity.class, post).setup().get();
        assertEquals("0/2000", text(n, R.id.remain_tip));
        assertTrue(menu(n).performIdentifierAction(R.id.action_right, 0));
        assertEquals("帖子内容不能为空!", ShadowToast.getTextOfLatestToast());
        EditText input = n.findViewById(R.id.input_edit);
        input.append("现场照片");
        // Four characters typed give "4/2000".
        assertEquals("4/2000", text(n, R.id.remain_tip));

        n.findViewById(R.id.add_photo).performClick();
        Intent pick = shadowOf(n).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        // A small PNG is registered for the content URI, so the screen can read the picked image
        // through its ContentResolver.
        shadowOf(n.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(n).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor("upload", () -> input.getText().getSpans(0, input.length(), ImageSpan.class).length == 1);
        // After upload, the text holds the URI path as the image span's placeholder text after the
        // typed words.
        assertEquals("现场照片" + uri.getPath(), input.getText().toString());
        n.findViewById(R.id.add_photo).performClick();
        Bitmap shot = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // The second pick returns a Bitmap in the "data" extra, the way a camera capture does,
        // rather than a URI.
        shadowOf(n).receiveResult(shadowOf(n).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        waitFor("second upload", () -> input.getText().getSpans(0, input.length(), ImageSpan.class).length == 2);
        assertTrue(input.getText().toString().matches("现场照片" + uri.getPath() + "/res/u\\d+\\.jpg"));

        assertTrue(menu(n).performIdentifierAction(R.id.action_right, 0));
        waitFor("posted", n::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
        Discussion mine = (Discussion) ((List<?>) call(Core::getDiscussionList, "topicid", "6", "order", "pubtime").getBundle().getSerializable("list")).get(0);
        // The newest post in time order must be the typed text followed by two img tags pointing
        // at uploaded jpg files under BASE.
        assertTrue(mine.getContent(), mine.getContent().matches("现场照片(<img src=\"" + BASE + "res/u\\d+\\.jpg\"/>){2}"));
        shadowOf(t).receiveResult(post, Activity.RESULT_OK, null);
        waitFor("hot reload", () -> rows(t).getCount() > 0);
        header(t).findViewById(R.id.sort_by_time).performClick();
        // After the reload in time order, row 0 shows the text without the img tags, and its image
        // view is visible.
        waitFor("reloaded", () -> rows(t).getCount() > 0 && text(row(t, 0), R.id.content).equals("现场照片"));
        assertEquals(View.VISIBLE, row(t, 0).findViewById(R.id.image).getVisibility());
    }

    private static final String BASE = "http://beta.app.example/";

    /**
     * Opens all topics the way a user does, from the home screen's all_topic button. It waits for
     * the three seeded rows before returning.
     */
    private static AllTopicActivity allTopics() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.all_topic).performClick();
        AllTopicActivity all = next(main, AllTopicActivity.class);
        waitFor("topics", () -> rows(all).getCount() == 3);
        return all;
    }

    /** Home -> all topics -> grid slot 0-3 or row 4-5. */
    private static TopicDetailActivity openTopic(int index) {
        AllTopicActivity all = allTopics();
        // For example, index 2 taps the third grid slot, and index 5 taps the icon of row 2.
        int[] slots = {R.id.singer1, R.id.singer2, R.id.singer3, R.id.singer4};
        (index < 4 ? row(all, 0).findViewById(slots[index]) : row(all, index - 3).findViewById(R.id.topic_icon)).performClick();
        return next(all, TopicDetailActivity.class);
    }

    private static View header(Activity a) {
        // The header is taken at the last header position. A null convertView makes the adapter
        // build a new view from current data on each call.
        ListView lv = list(a);
        return lv.getAdapter().getView(lv.getHeaderViewsCount() - 1, null, lv);
    }

    private static Menu menu(Activity a) {
        // Runs main-looper work queued within 50 ms, so the toolbar menu reflects the latest state
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
    }

    private static Rank ranking() {
        return (Rank) call(Core::getRankList).getBundle().getSerializable("rank");
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    private static BaseAdapter rows(Activity a) {
        // Unwraps the HeaderViewListAdapter, so the counts and positions here exclude the header,
        // unlike the ListView item positions.
        return (BaseAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
    }

    private static View row(Activity a, int i) {
        // Builds a detached view for row i. Clicks on it still reach listeners the adapter sets
        // while binding.
        return rows(a).getView(i, null, list(a));
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the intent the screen last started, checks its target, and builds that activity
        // from the same intent so its extras carry over.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A frame is drawn (listeners may be set then), then a pull ends as the list's touch code ends it. */
    @SuppressWarnings("unchecked")
    private static void pull(Activity a) {
        PullToRefreshListView v = a.findViewById(R.id.pull_refresh_list);
        try {
            // The refresh listener is private in PullToRefreshBase, so it is read by reflection
            // after the draw pass.
            Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
            f.setAccessible(true);
            v.getViewTreeObserver().dispatchOnDraw();
            v.setRefreshing(false);
            ((PullToRefreshBase.OnRefreshListener<ListView>) f.get(v)).onRefresh(v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Returns only after the screen has marked the refresh complete, which happens whether the
        // load succeeded or was refused.
        waitFor("pull", () -> !v.isRefreshing());
    }

    private static void refusing(String msg, Runnable r) throws Exception {
        // errno 1 with msg as errmsg, which the tests expect to see as a toast.
        serving("{\"errno\":1,\"errmsg\":\"" + msg + "\",\"data\":\"\"}", r);
    }

    /** Runs r while a stand-in server answers every request with body. */
    private static void serving(String body, Runnable r) throws Exception {
        // Port 0 binds a free loopback port, so a second server never clashes with the base one.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        other.createContext("/", ex -> {
            // The request body is read fully before replying, so the exchange can finish and be
            // closed.
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        other.start();
        // Redirects the app's proxied HTTP traffic to this server for the duration of r.
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        try {
            r.run();
        } finally {
            // The base server's port is restored even if r throws. stop(0) then ends this server
            // without waiting.
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            other.stop(0);
        }
    }
}
