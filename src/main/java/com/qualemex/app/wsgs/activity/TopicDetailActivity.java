/*
 * Shows one topic, requested by the "id" extra, as a list header (media, title, text, singer vote
 * and rank, two sort buttons) above a paged list of discussions. onCreate wires the views and
 * starts getTopicDetail; its callback stores the topic, asks for the rank list for "singer"
 * topics, then refreshTopicView fills the header and clicks the hot button, which loads the first
 * page. getDiscussionList fetches one page at a time, guarded by isRequest, and appends it to the
 * list of the sort that asked for it. A video topic plays inside the header WebView, and the
 * WebView's fullscreen view is moved into videoView while the rest of the screen is hidden.
 * Posting a new discussion clears both lists and reloads the hot sort from page 1.
 */
package com.qualemex.app.wsgs.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Html.TagHandler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnDrawListener;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Discussion;
import com.qualemex.app.wsgs.models.Rank;
import com.qualemex.app.wsgs.models.RankSinger;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.models.Topic;
import com.qualemex.app.wsgs.models.User;
import com.qualemex.app.wsgs.utils.BaseViewHolder;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

/**
 * Keeps one discussion list and one page counter per sort order, hot and time, and currentList
 * points at whichever list is on screen, so switching sorts shows cached pages without a new
 * request.
 */
public class TopicDetailActivity extends BaseActivity {
    /**
     * Request code passed to startActivityForResult when opening NewDiscussionActivity;
     * onActivityResult reloads the lists only for this code with RESULT_OK.
     */
    public static final int BACK_TO_DISCUSSION = 241;

    private Toolbar mToolBar;
    private TextView mTitleView;
    /**
     * Starts as an empty Topic so onPrepareOptionsMenu can call its methods before the detail
     * request returns; the detail callback replaces the whole object.
     */
    private Topic topic = new Topic();
    private String topicId;
    private PullToRefreshListView mPullRefreshListView;
    private ImageView topImageView;
    private WebView mWebView;
    private Button mHot;
    private Button mTime;
    private TextView title;
    private TextView voteNum;
    private TextView detailView;
    private View singerRankInfo;
    private ImageView mNewDiscussionButton;
    private TextView rankNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_detail_activity);
        mToolBar = findViewById(R.id.action_bar);
        mTitleView = findViewById(R.id.title_bar_title);
        // The toolbar's own title is blanked so only mTitleView shows text.
        mToolBar.setTitle("");
        setSupportActionBar(mToolBar);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        // Used both for the detail request and for the new-discussion screen.
        topicId = getIntent().getStringExtra("id");
        mTitleView.setText(R.string.topic_detail);
        // refreshTopicView uses header views that are only looked up further down in this method,
        // so this relies on the callback's UI work running after onCreate has returned.
        getTopicDetail();
        mNewDiscussionButton = findViewById(R.id.new_discussion);
        mNewDiscussionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order: no login opens the login screen, a missing profile or
                // nickname opens the profile screen, and only then the new-discussion screen
                // opens.
                if (!Var.isLogin()) {
                    Intent intent = new Intent(TopicDetailActivity.this, LoginActivity.class);
                    startActivity(intent);

                } else if (Var.profile == null || Utils.isNullOrEmpty(Var.profile.getNickname())) {
                    goToProfile();
                } else {
                    Intent intent = new Intent(TopicDetailActivity.this, NewDiscussionActivity.class);
                    // Uses topicId from the intent, which is known before the detail request
                    // returns.
                    intent.putExtra("id", topicId);
                    startActivityForResult(intent, BACK_TO_DISCUSSION);

                }

            }
        });
        mPullRefreshListView = findViewById(R.id.pull_refresh_list);
        // The header, adapter and listeners go on the inner ListView, while pull mode and labels
        // are set on the wrapper.
        final ListView actualListView = mPullRefreshListView.getRefreshableView();

        actualListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // The draw listener fires on every draw, but isFirstDraw limits its body to the first one,
        // where the initial pull mode is chosen from whether the list end is already visible, for
        // example when only the header fits on screen.
        mPullRefreshListView.getViewTreeObserver().addOnDrawListener(new OnDrawListener() {
            @Override
            public void onDraw() {
                if (isFirstDraw) {
                    if (isListAtBottom(actualListView)) {
                        mPullRefreshListView.setMode(Mode.PULL_FROM_END);
                    } else {
                        mPullRefreshListView.setMode(Mode.DISABLED);
                    }

                    // Labels are blanked so the pull indicator shows only the animation drawable.
                    mPullRefreshListView.setLoadingDrawable(getResources().getDrawable(R.drawable.refresh_anim));
                    mPullRefreshListView.setRefreshingLabel("");
                    mPullRefreshListView.setReleaseLabel("");
                    mPullRefreshListView.setPullLabel("");
                    mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
                        @Override
                        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                            // A pull during a running request starts nothing new; the running
                            // request's callback calls onRefreshComplete and ends the pull. The
                            // page passed is the next one for the current sort: hotPage 0 asks for
                            // page 1, and after that page arrives hotPage is 2.
                            if (!isRequest)
                                getDiscussionList(isHot ? hotPage : timePage, isHot);

                        }
                    });
                    isFirstDraw = false;
                }
            }
        });
        // Pull-from-end is only allowed while the last row is visible; isLast stops the loading
        // layout being set up again on each state change while the list stays at the bottom, and
        // leaving the bottom disables pulling and resets it.
        actualListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (isListAtBottom(actualListView)) {
                    if (!isLast) {
                        isLast = true;
                        mPullRefreshListView.setMode(Mode.PULL_FROM_END);
                        mPullRefreshListView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.refresh_anim));
                        mPullRefreshListView.getLoadingLayoutProxy().setRefreshingLabel("");
                        mPullRefreshListView.getLoadingLayoutProxy().setReleaseLabel("");
                        mPullRefreshListView.getLoadingLayoutProxy().setPullLabel("");
                    }
                } else {
                    isLast = false;
                    mPullRefreshListView.setMode(Mode.DISABLED);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Inflated with the ListView as parent but not attached, so the header's layout params
        // come from XML; addHeaderView attaches it later.
        View headerView = LayoutInflater.from(this).inflate(R.layout.topic_detail_top, actualListView, false);
        topImageView = headerView.findViewById(R.id.image);
        mWebView = headerView.findViewById(R.id.webview);
        // Found in the activity layout, not the header, so the fullscreen video frame sits outside
        // the list that onShowCustomView hides.
        videoView = findViewById(R.id.video);
        title = headerView.findViewById(R.id.title);
        voteNum = headerView.findViewById(R.id.vote_num);
        rankNum = headerView.findViewById(R.id.rank_num);
        detailView = headerView.findViewById(R.id.detail);
        singerRankInfo = headerView.findViewById(R.id.singer_rank_info);
        mHot = headerView.findViewById(R.id.sort_by_hot);
        mTime = headerView.findViewById(R.id.sort_by_time);

        // These settings apply to the header WebView, which is only loaded with the inline video
        // page built in refreshTopicView.
        WebSettings webSettings = mWebView.getSettings();
        mWebView.requestFocusFromTouch();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(PluginState.ON);
        webSettings.setUseWideViewPort(false);
        webSettings.supportMultipleWindows(); // 多窗口
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setNeedInitialFocus(true); // 当webview调用requestFocus时为webview设置节点
        webSettings.setBuiltInZoomControls(false); // 设置缩放
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        // The custom-view callbacks handle the video's fullscreen mode by swapping the whole
        // screen for videoView and back.
        mWebView.setWebChromeClient(new WebChromeClient() {


            // Kept from onShowCustomView so onHideCustomView can tell the WebView its fullscreen
            // view was dismissed.
            private CustomViewCallback customViewCallback;

            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(view, url, message, result);

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Everything else is hidden before the video view is added, so the frame fills the
                // screen; orientation is forced to landscape and the window goes fullscreen.
                customViewCallback = callback;
                mPullRefreshListView.setVisibility(View.GONE);
                findViewById(R.id.topic_detail_top).setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                mToolBar.setVisibility(View.GONE);
                mNewDiscussionButton.setVisibility(View.GONE);

                videoView.addView(view);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setFullScreen();

            }

            @Override
            public void onHideCustomView() {
                // Guarded so a hide that arrives without a stored callback still restores the
                // layout.
                if (customViewCallback != null) customViewCallback.onCustomViewHidden();

                quitFullScreen();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                findViewById(R.id.topic_detail_top).setVisibility(View.VISIBLE);
                mPullRefreshListView.setVisibility(View.VISIBLE);
                mToolBar.setVisibility(View.VISIBLE);
                // Removing the fullscreen view leaves the frame empty for the next show, since
                // addView would otherwise stack views.
                videoView.removeAllViews();
                videoView.setVisibility(View.GONE);
                mNewDiscussionButton.setVisibility(View.VISIBLE);

            }

            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
            }


        });
        // shouldOverrideUrlLoading loads every link into this same WebView and returns true, so
        // navigation stays in the header instead of going to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);
                return true;
            }
        });

        // isHot starts true, so the hot button shows as selected before any data arrives.
        updateSortButtons();

        actualListView.addHeaderView(headerView);
        // The adapter reads currentList, which stays null until the first sort button click.
        // getCount treats null as 0, so attaching the adapter before any list loads is allowed.
        // The header goes in first, as platforms before 4.4 require.
        actualListView.setAdapter(adapter);
    }

    /**
     * Returns true if the last item of the list is the last visible one.
     *
     * @param listView to check
     * @return true if the last item is visible
     */
    private boolean isListAtBottom(final ListView listView) {
        // ListView.getAdapter returns the adapter wrapped with the header, so its count includes
        // the header just as getLastVisiblePosition does. With one header and 3 discussions the
        // count is 4 and the list is at the bottom when position 3 is visible; with no discussions
        // the count is 1 and seeing the header is enough.
        return listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause and onResume are public from Honeycomb on; they pause and resume the
        // WebView's work, such as the playing video, along with the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity's views still exist.
        mWebView.destroy();
        super.onDestroy();
    }

    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears FLAG_FULLSCREEN through the window attributes and also clears FLAG_LAYOUT_NO_LIMITS,
     * undoing setFullScreen.
     */
    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vote, menu);
        return true;
    }

    /**
     * Returning false hides the menu, so it stays hidden until a "singer" topic is loaded; the
     * detail callback calls supportInvalidateOptionsMenu so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return topic.isType("singer");
    }

    /**
     * The item id is not checked: any menu item opens the login screen when logged out, otherwise
     * the rank screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!Var.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);

        } else {
            Intent intent = new Intent(this, RankActivity.class);
            startActivity(intent);

        }
        return true;
    }

    /**
     * Sends an empty bundle, rebuilds rankList on the UI thread, and fills the vote and rank
     * header fields from the entry whose topic id matches this topic. If the rank or its vote list
     * is missing, rankList is left empty and the fields keep their previous text.
     */
    public void getRankList() {
        Bundle bundle = new Bundle();

        Core.getRankList(this, bundle, new CommonCallback() {
            @Override
            public void callback(final Result result) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Rank rank = (Rank) result.getBundle().getSerializable("rank");
                        rankList.clear();
                        if (rank == null || rank.getVote() == null) return;
                        for (RankSinger rankSinger : rank.getVote()) {
                            rankList.add(rankSinger);
                        }

                        // When several entries match, the last one's values remain shown.
                        for (RankSinger rankSinger : rankList) {
                            if (topic.getId().equals(rankSinger.getTopicid())) {
                                voteNum.setText(rankSinger.getCount());
                                rankNum.setText(rankSinger.getRank());
                            }
                        }
                    }

                });

            }
        });
    }

    /**
     * hotPage and timePage hold the next page to request per sort; 0 means none has loaded yet and
     * is requested as page 1.
     */
    private int hotPage = 0;
    private int timePage = 0;
    /**
     * Besides choosing the shown sort, isHot decides which counter a pull-to-refresh uses.
     */
    private boolean isHot = true;
    /**
     * Set when a discussion request starts and cleared in its UI callback, so sort clicks and
     * pulls are ignored while one is running.
     */
    private boolean isRequest = false;
    private ArrayList<Discussion> mTimeDiscussionList = new ArrayList<Discussion>();
    private ArrayList<Discussion> mHotDiscussionList = new ArrayList<Discussion>();
    protected ArrayList<RankSinger> rankList = new ArrayList<RankSinger>();

    private void updateSortButtons() {
        mHot.setSelected(isHot);
        mTime.setSelected(!isHot);
    }

    /**
     * getRankList is started from the callback itself; it only sends a request, and its own result
     * is handled on the UI thread. On failure the empty topic stays in place and a toast shows the
     * server message.
     */
    private void getTopicDetail() {
        Bundle bundle = new Bundle();
        bundle.putString("id", topicId);

        Core.getTopicDetail(this, bundle, new CommonCallback() {
            @Override
            public void callback(Result result) {
                if (result.isOK()) {
                    topic = (Topic) result.getBundle().getSerializable("topic");
                    if (topic.isType("singer")) getRankList();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            supportInvalidateOptionsMenu();
                            refreshTopicView();
                            // The header title is hidden for topics that are not of type "singer",
                            // while the toolbar title always shows the topic's title.
                            if (!topic.isType("singer")) {
                                title.setVisibility(View.GONE);
                            }
                            mTitleView.setText(topic.getTitle());

                        }
                    });
                } else {
                    ToastUtils.showMessage(TopicDetailActivity.this, result.getMsg());
                }
            }
        });
    }

    /**
     * isLast records whether the scroll listener has already switched to pull-from-end;
     * isFirstDraw limits the draw listener's setup to one run.
     */
    private boolean isLast = false;
    private boolean isFirstDraw = true;
    protected FrameLayout videoView;

    /**
     * Chooses one of three media cases: a video topic shows a play image whose click loads the
     * video into the WebView, a topic without media hides the image, and any other media is loaded
     * as an image. It then fills the header text and sort listeners and clicks the hot button,
     * which starts the first discussion load.
     */
    private void refreshTopicView() {

        if (topic.isMediaType("video")) {
            topImageView.setImageResource(R.drawable.icon_play_bg);
            topImageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    topImageView.setVisibility(View.INVISIBLE);
                    mWebView.setVisibility(View.VISIBLE);
                    // The "%@" placeholder is replaced by the media URL after
                    // TextUtils.htmlEncode, so a quote in the URL cannot end the src attribute
                    // early; a null media value becomes an empty src.
                    String html = "<div  style=\"width:100%;\"><video tabindex='0' controls='controls' " + "autoplay='autoplay' style=\"width:100%\""
                            + "><source src='%@'></video></div>";
                    String media = topic.getMedia() == null ? "" : topic.getMedia();
                    mWebView.loadData(html.replace("%@", TextUtils.htmlEncode(media)), "text/html", "UTF-8");

                }
            });
        } else if (Utils.isNullOrEmpty(topic.getMedia())) {
            topImageView.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(topic.getMedia(), topImageView, SingerApplication.getSimpleOptions(R.drawable.default_icon));
        }

        title.setText(topic.getTitle());
        singerRankInfo.setVisibility(topic.isType("singer") ? View.VISIBLE : View.GONE);
        // When logged in, this opens the rank screen and also closes this activity.
        singerRankInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Var.isLogin()) {
                    Intent intent = new Intent(TopicDetailActivity.this, LoginActivity.class);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(TopicDetailActivity.this, RankActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });
        detailView.setText(topic.getContent());
        // Ignored while a request runs. Otherwise it selects the hot sort, points currentList at
        // the hot list and requests a page only when that list is empty, so cached pages reappear
        // without a request; notifyDataSetChanged swaps the rows at once, even before a first load
        // arrives.
        mHot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isRequest) {
                    isHot = true;
                    updateSortButtons();
                    currentList = mHotDiscussionList;
                    if (mHotDiscussionList.isEmpty()) {
                        getDiscussionList(hotPage, isHot);
                    }
                    adapter.notifyDataSetChanged();
                }

            }
        });

        // Same steps as the hot button, with the time list and counter.
        mTime.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isRequest) {
                    isHot = false;
                    updateSortButtons();
                    currentList = mTimeDiscussionList;
                    if (mTimeDiscussionList.isEmpty()) {
                        getDiscussionList(timePage, isHot);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // callOnClick runs the hot listener directly, so currentList is first set here and the
        // first page is requested.
        mHot.callOnClick();
    }

    /**
     * Page values of 0 or less become 1; the token is sent only when a user with a non-empty token
     * exists. The isHot parameter is captured by the callback, so the result goes to the list of
     * the sort that made the request, even though the field of the same name may differ.
     */
    private void getDiscussionList(int page, final boolean isHot) {
        isRequest = true;
        if (page <= 0) page = 1;
        Bundle bundle = new Bundle();
        if (Var.user != null && !Utils.isNullOrEmpty(Var.user.getToken())) {
            bundle.putString("token", Var.user.getToken());
        }
        bundle.putString("topicid", topic.getId());
        bundle.putString("page", page + "");
        bundle.putString("sort", "desc");
        bundle.putString("order", isHot ? "commentnum" : "pubtime");
        bundle.putString("contenttype", "html");

        Core.getDiscussionList(this, bundle, new CommonCallback() {
            @Override
            public void callback(final Result result) {
                // The flag is cleared on the UI thread together with the UI work. This happens on
                // success and on failure alike.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        isRequest = false;
                        if (result.isOK()) {
                            if (isHot) {
                                // The counter moves past the page just loaded: a first hot load
                                // sends page 1, then hotPage goes 0 to 1 to 2, and the next pull
                                // asks for page 2. A failed request leaves the counter alone, so
                                // the next try asks for the same page.
                                if (hotPage <= 0) hotPage = 1;
                                hotPage++;
                                // Pages are appended, so the list keeps every page loaded for this
                                // sort until onActivityResult clears it.
                                mHotDiscussionList.addAll((ArrayList<Discussion>) result.getBundle().getSerializable("list"));
                            } else {
                                if (timePage <= 0) timePage = 1;
                                timePage++;
                                mTimeDiscussionList.addAll((ArrayList<Discussion>) result.getBundle().getSerializable("list"));
                            }
                        } else {
                            ToastUtils.showMessage(TopicDetailActivity.this, result.getMsg());
                        }
                        // Runs on success and failure alike, so a pull in progress always ends.
                        adapter.notifyDataSetChanged();
                        mPullRefreshListView.onRefreshComplete();
                    }
                });

            }
        });
    }

    /**
     * Rows are built from currentList by position; getItem and getItemId return placeholders, and
     * clicks are handled by listeners set on each row instead of the list's item click listener.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        public View getView(final int position, View convertView, ViewGroup parent) {

            BaseViewHolder holder = BaseViewHolder.get(TopicDetailActivity.this, convertView, parent, R.layout.my_discussion_list_item, position);
            TextView name = (TextView) holder.getView(R.id.name);
            TextView content = (TextView) holder.getView(R.id.content);
            final ImageView avatar = (ImageView) holder.getView(R.id.avatar);
            final ImageView image = (ImageView) holder.getView(R.id.image);
            TextView time = (TextView) holder.getView(R.id.time);
            time.setText(currentList.get(position).getAgo());
            LinearLayout mTagView = (LinearLayout) holder.getView(R.id.tag_layout);

            name.setText(currentList.get(position).getNickname());
            // Image tags of the form <img src=.../> are removed before the text is rendered, and
            // the first one is shown in the separate image view further down.
            String temp = currentList.get(position).getContent();
            temp = temp.replaceAll("<img src=(.*?)/>", "");

            // The ImageGetter returns no drawable and the TagHandler does nothing, so no image is
            // loaded for any image tag left in the text and unknown tags are not handled.
            content.setText(Html.fromHtml(temp, new ImageGetter() {

                @Override
                public Drawable getDrawable(String source) {
                    return null;
                }
            }, new TagHandler() {

                @Override
                public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

                }
            }));
            View agreeBtn = holder.getView(R.id.agree_btn);
            View commentBtn = holder.getView(R.id.discussion_btn);
            agreeBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position is the one captured when this row was bound, so the click acts on
                    // that discussion.
                    agreeForDiscussion(currentList.get(position));
                }
            });
            commentBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The comment button checks only for a profile nickname before opening the
                    // discussion, without a separate login check.
                    if (Var.profile == null || Utils.isNullOrEmpty(Var.profile.getNickname())) {
                        goToProfile();
                    } else {
                        Intent intent = new Intent(TopicDetailActivity.this, DiscussionDetailActivity.class);
                        intent.putExtra("discussion", currentList.get(position));
                        startActivity(intent);
                    }
                }
            });

            TextView agreeNum = (TextView) holder.getView(R.id.agree_num);
            TextView commentNum = (TextView) holder.getView(R.id.discussion_num);

            agreeNum.setText(currentList.get(position).getLike());
            commentNum.setText(currentList.get(position).getComment());
            ImageLoader.getInstance().displayImage(currentList.get(position).getAvatar(), avatar, SingerApplication.getSimpleOptions(R.drawable.avatar_default));

            // Only the first match is used. For content <p>hi</p><img src="a.jpg" />, group 1 is
            // "a.jpg" with its quotes and a trailing space; removing the quotes and trimming
            // leaves a.jpg. Without a match the image becomes INVISIBLE, so it keeps its space in
            // the row.
            ArrayList<String> stringList = new ArrayList<String>();
            Pattern pattern = Pattern.compile("<img src=(.*?)/>");
            Matcher matcher = pattern.matcher(currentList.get(position).getContent());
            while (matcher.find()) {
                stringList.add(matcher.group(1));

            }
            if (stringList.size() >= 1) {
                String imageUrl = stringList.get(0).replaceAll("\"", "");
                imageUrl = imageUrl.replaceAll("'", "");
                image.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(imageUrl.trim(), image, SingerApplication.getSimpleOptions(R.drawable.default_icon));
            } else image.setVisibility(View.INVISIBLE);

            if (currentList.get(position) == null || currentList.get(position).getTags() == null || currentList.get(position).getTags().length == 0) {
                mTagView.setVisibility(View.GONE);

            } else {
                mTagView.setVisibility(View.VISIBLE);
                // Recycled rows still hold the previous row's icons, so they are removed before
                // the new ones are added.
                mTagView.removeAllViews();
                for (int i = 0; i < currentList.get(position).getTags().length; i++) {
                    // Each tag icon is 16dp wide and as tall as the layout, with a 3dp right
                    // margin on all but the last icon; three tags give widths 16, 16, 16 and
                    // margins 3, 3, 0.
                    LayoutParams params = new LayoutParams(Utils.dip2px(TopicDetailActivity.this, 16), LayoutParams.MATCH_PARENT);
                    User.Tag tag = currentList.get(position).getTags()[i];
                    ImageView imageView = new ImageView(TopicDetailActivity.this);

                    if (i != currentList.get(position).getTags().length - 1) {
                        params.rightMargin = Utils.dip2px(TopicDetailActivity.this, 3);
                    }
                    ImageLoader.getInstance().displayImage(tag.getTagicon(), imageView, SingerApplication.getSimpleOptions(0));
                    imageView.setScaleType(ScaleType.FIT_XY);
                    mTagView.addView(imageView, params);

                }

            }
            // A click anywhere else on the row opens the discussion without the login or profile
            // checks that the buttons use.
            holder.getConvertView().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TopicDetailActivity.this, DiscussionDetailActivity.class);
                    intent.putExtra("discussion", currentList.get(position));
                    startActivity(intent);
                }
            });

            return holder.getConvertView();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // A null currentList, which is the case before the first sort click, counts as 0 rows.
            return currentList != null && !currentList.isEmpty() ? currentList.size() : 0;
        }
    };
    /**
     * Holds a reference to mHotDiscussionList or mTimeDiscussionList, not a copy, so pages added
     * to that list show up through it.
     */
    ArrayList<Discussion> currentList;

    /**
     * Uses the same login and profile checks as the new-discussion button. On success the like
     * count is raised locally instead of being fetched again: the text "7" is parsed and becomes
     * "8", and the list is redrawn.
     */
    private void agreeForDiscussion(final Discussion discussion) {
        if (!Var.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else if (Var.profile == null || Utils.isNullOrEmpty(Var.profile.getNickname())) {
            goToProfile();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("token", Var.user.getToken());
            bundle.putString("id", discussion.getId());
            Core.likeDiscussion(this, bundle, new CommonCallback() {
                @Override
                public void callback(final Result result) {
                    if (result.isOK()) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastUtils.showMessage(TopicDetailActivity.this, "赞成功");
                                discussion.setLike((Integer.parseInt(discussion.getLike()) + 1) + "");
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        ToastUtils.showMessage(TopicDetailActivity.this, result.getMsg());
                    }
                }
            });
        }
    }

    /**
     * Shows a prompt, then opens the screen for editing the user's info.
     */
    private void goToProfile() {
        ToastUtils.showMessage(this, "请先完善个人资料");
        Intent intent = new Intent(this, UpdateUserinfoActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && BACK_TO_DISCUSSION == requestCode) {
            // currentList stays null until a sort button is clicked once, which refreshTopicView
            // does by calling mHot.callOnClick, so a result before the topic loads skips it.
            if (currentList != null) currentList.clear();
            mHotDiscussionList.clear();
            mTimeDiscussionList.clear();
            adapter.notifyDataSetChanged();
            // The sort and both counters are reset before the click, so the hot listener finds an
            // empty list and requests page 1 again, which now includes the new discussion.
            isHot = true;
            hotPage = 0;
            timePage = 0;
            updateSortButtons();
            mHot.callOnClick();
        }
    }
}
