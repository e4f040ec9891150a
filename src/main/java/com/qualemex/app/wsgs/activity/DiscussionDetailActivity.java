/*
 * Shows one discussion thread: a header with the author, tags, like count, HTML body and optional
 * video, followed by a paged list of comments and an input bar for posting a new one. onCreate
 * wires the views, renders the Discussion passed in the intent at once, then refetches the full
 * detail and the first page of comments through Core. Comment pages are appended to currentList,
 * which the anonymous adapter reads, and further pages load only when the user pulls up from the
 * end of the list. Core callbacks post their header and list updates through runOnUiThread.
 * Liking, commenting and deleting send the user's token to Core; liking and commenting first send
 * guests to login and users without a nickname to the profile editor.
 */
package com.qualemex.app.wsgs.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.Comment;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Discussion;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.models.User;
import com.qualemex.app.wsgs.utils.BaseViewHolder;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meg7.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.XMLReader;

/**
 * Extends BaseActivity, whose initViews runs before this class fills the header and whose
 * inherited hideInput is used after sending a comment.
 */
public class DiscussionDetailActivity extends BaseActivity {
    private TextView content;
    private CircleImageView avatarImage;
    private TextView mTimeText;
    private TextView mNickText;
    private LinearLayout mTagView;
    private View agreeBtn;
    private TextView agreeNum;
    /**
     * Starts as the copy passed in the intent under "discussion", then is replaced by the full
     * detail once getDiscussion succeeds; every request here reads its id.
     */
    private Discussion discussion;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Comments shown below the header, in load order; pages from getCommentList and newly posted
     * comments are appended, never removed.
     */
    ArrayList<Comment> currentList = new ArrayList<>();
    private TextView mSendBtn;
    private EditText mCommentInput;
    /**
     * Set while a comment page request is in flight so a pull does not start a second one; cleared
     * on the UI thread when the reply arrives.
     */
    private boolean isRequest = false;
    /**
     * Number of the next comment page to request. It is 0 before the first success; the first
     * success sets it to 2, so the next pull asks for page 2.
     */
    private int currentPage = 0;
    private WebView mWebView;
    private ImageView mImage;
    private Toolbar mToolBar;
    private TextView mTitleView;
    /**
     * Image drawables for the HTML body, keyed by the src string, filled as ImageLoader finishes
     * so a re-render can return them synchronously.
     */
    private HashMap<String, Drawable> drawableCache = new HashMap<>();
    /**
     * Read from the intent extra "isMime"; decides whether the menu item is shown.
     */
    private boolean isMine = false;
    /**
     * Remembers that pull-up mode was already switched on, so the loading layout is configured
     * once per arrival at the bottom rather than on every scroll-state change.
     */
    private boolean isLast = false;
    /**
     * Container that takes the web view's full-screen video view while it is shown.
     */
    protected FrameLayout videoView;
    /**
     * Keeps the first-draw setup of the pull-to-refresh list from running again on later draws.
     */
    private boolean isFirstDraw = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry this extra: initViews and every request below read it without a
        // null check.
        discussion = (Discussion)getIntent().getSerializableExtra("discussion");

        setContentView(R.layout.discussion_detail_layout);
        mToolBar = findViewById(R.id.action_bar);
        mTitleView = findViewById(R.id.title_bar_title);
        mToolBar.setTitle("");
        setSupportActionBar(mToolBar);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        videoView = findViewById(R.id.video);
        mPullRefreshListView = findViewById(R.id.pull_refresh_list);
       // The list inside the pull-to-refresh wrapper; the header and adapter go on it, and both
       // listeners below test whether it is scrolled to the end.
       final ListView actualListView = mPullRefreshListView.getRefreshableView();
        // Runs at draw time, when the list has laid out its rows and getLastVisiblePosition
        // reflects what is on screen.
        mPullRefreshListView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {


            @Override
            public void onDraw() {
                if (isFirstDraw){
                    // Pull-up is allowed from the start only when everything already fits, such as
                    // a short discussion with few comments; otherwise it stays off until the
                    // scroll listener sees the end.
                    if (isListAtBottom(actualListView)){
                        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }else {
                        mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    mPullRefreshListView.setLoadingDrawable(getResources().getDrawable(R.drawable.refresh_anim));
                    mPullRefreshListView.setRefreshingLabel("");
                    mPullRefreshListView.setReleaseLabel("");
                    mPullRefreshListView.setPullLabel("");
                    // Set a listener to be invoked when the list should be refreshed.
                    mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                        @Override
                        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                            // A pull made while a page is still loading starts no request.
                            if (!isRequest)
                                getCommentList(currentPage);
                        }
                    });
                    isFirstDraw = false;
                }
            }
        });
        // Switches pull-up loading on only while the last row is visible, so the next comment page
        // is fetched by pulling past the end and at no other point.
        actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (isListAtBottom(actualListView)){
                    Log.d("Last","Last");
                    // Reconfigures only on the change from not-at-bottom to at-bottom; repeated
                    // state changes at the bottom leave the mode alone.
                    if (!isLast){
                        isLast = true;
                        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        mPullRefreshListView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.refresh_anim));
                        mPullRefreshListView.getLoadingLayoutProxy().setRefreshingLabel("");
                        mPullRefreshListView.getLoadingLayoutProxy().setReleaseLabel("");
                        mPullRefreshListView.getLoadingLayoutProxy().setPullLabel("");
                    }
                }else {
                    Log.d("NLast","NLast");
                    // Leaving the bottom disables pulling and re-arms the bottom check.
                    isLast = false;
                    mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mCommentInput = findViewById(R.id.comment_input);
        mSendBtn = findViewById(R.id.send_btn);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Inflated with the list as parent but not attached, so the header's layout params come
        // from the list; addHeaderView then attaches it.
        View headerView = LayoutInflater.from(this).inflate(R.layout.discussion_header_layout, actualListView, false);
        content = headerView.findViewById(R.id.content);
        avatarImage = headerView.findViewById(R.id.avatar);
        mNickText = headerView.findViewById(R.id.name);
        mTimeText = headerView.findViewById(R.id.time);
        mTagView = headerView.findViewById(R.id.tag_layout);
        agreeNum = headerView.findViewById(R.id.agree_num);
        agreeBtn = headerView.findViewById(R.id.agree_btn);
        mWebView = headerView.findViewById(R.id.webview);
        mImage = headerView.findViewById(R.id.image);
        actualListView.addHeaderView(headerView);
        // The header goes in before the adapter, as platforms before 4.4 require.
        actualListView.setAdapter(adapter);
        mTitleView.setText(R.string.discussion);
        // Settings for the header web view, which plays the discussion video in an HTML page with
        // JavaScript on.
        WebSettings webSettings = mWebView.getSettings();
        mWebView.requestFocusFromTouch();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(false);

        webSettings.supportMultipleWindows();
        webSettings.setAllowFileAccess(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Handles HTML5 video full screen by moving the video view out of the web view into
        // videoView and hiding the rest of the screen.
        mWebView.setWebChromeClient(new WebChromeClient()
        {
            private WebChromeClient.CustomViewCallback customViewCallback;

            @Override
            public boolean onJsAlert(WebView view,String url,String message,JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

            }
            //播放网络视频时全屏会被调用的方法
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
            {

                // Kept so onHideCustomView can tell the web view that the custom view is gone.
                customViewCallback = callback;
                mPullRefreshListView.setVisibility(View.GONE);
                findViewById(R.id.discussion_detail_top).setVisibility(View.GONE);
                findViewById(R.id.input_bg).setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                mToolBar.setVisibility(View.GONE);
                // The list, top area, input bar and toolbar are hidden first, so the video fills
                // the window.
                videoView.addView(view);
                // Forced to landscape on entry and back to portrait on exit.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setFullScreen();
            }

            // 视频播放退出全屏会被调用的
            @Override
            public void onHideCustomView()
            {
                // Null if full screen was never entered.
                if (customViewCallback != null)
                {
                    customViewCallback.onCustomViewHidden();
                }
                // Undoes onShowCustomView: window flags, orientation and hidden views are
                // restored, then the video container is emptied and hidden.
                quitFullScreen();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                findViewById(R.id.discussion_detail_top).setVisibility(View.VISIBLE);
                findViewById(R.id.input_bg).setVisibility(View.VISIBLE);
                mPullRefreshListView.setVisibility(View.VISIBLE);
                mToolBar.setVisibility(View.VISIBLE);
                videoView.removeAllViews();
                videoView.setVisibility(View.GONE);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }
        });

        mWebView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            // Links followed inside the page load in the same web view instead of being handed to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // Draws the header from the intent copy at once, before the full detail is fetched.
        initViews();
        getDiscussion();
        // onPrepareOptionsMenu reads this flag to show or hide the menu item.
        isMine = getIntent().getBooleanExtra("isMime", false);
        // currentPage is 0 here, which getCommentList turns into page 1.
        getCommentList(currentPage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause and onResume exist from API 11, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before the activity's own teardown runs.
        mWebView.destroy();
        super.onDestroy();
    }

    private void setFullScreen()
    {
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    private void quitFullScreen()
    {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears only the full-screen bit, leaving the other window flags as they were.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        // FLAG_LAYOUT_NO_LIMITS is cleared as well, so the window is laid out within normal bounds
        // after leaving full screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * The adapter from getAdapter is the header-wrapping one, so its count includes the header
     * row. With 10 comments the count is 11 and the list is at the bottom once position 10 is
     * visible; with no comments the header alone, at position 0, makes it true.
     */
    private boolean isListAtBottom(ListView actualListView){
        if (actualListView.getLastVisiblePosition() == actualListView.getAdapter().getCount() - 1){
            //到达底部（末尾）了
           return true;
        }
        return false;
    }


    /**
     * Requests the full discussion with its body as HTML, replaces the field and redraws the
     * header on the UI thread. On failure nothing changes and the intent copy stays on screen.
     */
    private void getDiscussion(){
        Bundle bundle = new Bundle();
        bundle.putString("contenttype", "html");
        bundle.putString("id", discussion.getId());
        Core.getDiscussionDetail(this, bundle, new CommonCallback() {
            @Override
            public void callback(Result result) {
                if (result.isOK()){
                    discussion = (Discussion)result.getBundle().getSerializable("discussion");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initViews();
                        }
                    });
                }
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item comes from R.menu.vote; onPrepareOptionsMenu shows it only when isMine is set.
        getMenuInflater().inflate(R.menu.vote, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isMine){
            menu.findItem(R.id.action_vote).setVisible(true);
            menu.findItem(R.id.action_vote).setTitle("删除");
        }else {
            // For anyone else the item is hidden.
            menu.findItem(R.id.action_vote).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The progress dialog cannot be cancelled, so the screen stays blocked until Core answers.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("删除中……");
        dialog.setCancelable(false);
        dialog.show();
        Bundle bundle = new Bundle();
        // Sends the stored user token together with the discussion id.
        bundle.putString("token", Var.user.getToken());
        bundle.putString("id", discussion.getId());
        // The screen closes with RESULT_OK only when the delete succeeded; a refusal is shown and
        // the screen stays. The dialog is dismissed either way.
        Core.deleteDiscussion(DiscussionDetailActivity.this, bundle, new CommonCallback() {
            @Override
            public void callback(Result result) {
                dialog.dismiss();
                if (!result.isOK()) {
                    ToastUtils.showMessage(DiscussionDetailActivity.this, result.getMsg());
                    return;
                }
                DiscussionDetailActivity.this.setResult(RESULT_OK);
                DiscussionDetailActivity.this.finish();
            }
        });
        return true;
    }

    private void getCommentList(int page){
        // Set before the request so onRefresh ignores pulls until the reply.
        isRequest = true;
        // Pages start at 1; the first call passes 0.
        if (page <= 0) page = 1;
        Bundle bundle = new Bundle();
        // The token is optional here: guests get the list without one.
        if (Var.user != null && !Utils.isNullOrEmpty(Var.user.getToken())){
            bundle.putString("token", Var.user.getToken());
        }
        bundle.putString("discussid", discussion.getId());
        bundle.putString("page", page + "");
        Core.getCommentList(this, bundle, new CommonCallback() {
            @Override
            public void callback(Result result) {
                // Cleared on the UI thread together with the update, so a new pull cannot start
                // before this page has been added to the list.
                DiscussionDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isRequest = false;
                        if (result.isOK()){
                            // Trace: currentPage goes 0 → 1 → 2 after the first page, then 2 → 3
                            // after the second. A failure leaves it unchanged, so the next pull
                            // retries the same page.
                            if (currentPage <= 0) currentPage = 1;
                            currentPage += 1;
                            // Appends the page; rows already shown keep their positions.
                            currentList.addAll((ArrayList<Comment>)result.getBundle().getSerializable("list"));
                        }else {
                            ToastUtils.showMessage(DiscussionDetailActivity.this, result.getMsg());
                        }
                        // Both steps run on success and on failure, so the pull indicator is
                        // dismissed either way.
                        adapter.notifyDataSetChanged();
                        mPullRefreshListView.onRefreshComplete();
                    }
                });
            }
        });
    }

    @Override
    public void initViews() {
        super.initViews();
        initContent();
        // initViews runs twice, once with the intent copy and again after getDiscussion replaces
        // it, so every field is reset rather than added to.
        ImageLoader.getInstance().displayImage(discussion.getAvatar(), avatarImage, SingerApplication.getSimpleOptions(R.drawable.avatar_default));
        mTimeText.setText(discussion.getAgo());
        mNickText.setText(discussion.getNickname());
        if (!Utils.isNullOrEmpty(discussion.getTopictitle())) mTitleView.setText(discussion.getTopictitle());
        // Cleared first because initViews runs more than once and would otherwise stack tag icons.
        mTagView.removeAllViews();
        if (discussion.getTags() != null) {
            for (int i = 0; i < discussion.getTags().length; i++){
                // Each tag icon is 16dp wide and as tall as the row, with a 4dp gap after every
                // icon but the last: three tags give margins after the first two only.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dip2px(this, 16), LinearLayout.LayoutParams.MATCH_PARENT);
                User.Tag tag = discussion.getTags()[i];
                ImageView imageView = new ImageView(this);
                if (i != discussion.getTags().length - 1) layoutParams.rightMargin = Utils.dip2px(this, 4);
                ImageLoader.getInstance().displayImage(tag.getTagicon(), imageView, SingerApplication.getSimpleOptions(0));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                mTagView.addView(imageView, layoutParams);
            }
        }
        // The video area appears only when both type and video are non-empty; the image is the tap
        // target that starts playback.
        if (discussion != null && !Utils.isNullOrEmpty(discussion.getType()) && !Utils.isNullOrEmpty(discussion.getVideo())){
            mWebView.setVisibility(View.VISIBLE);
            mImage.setVisibility(View.VISIBLE);
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImage.setVisibility(View.GONE);
                    // The "%@" placeholder in the template takes the HTML-escaped video URL, so
                    // quotes or angle brackets in it do not end the source attribute.
                    String video = "<div  style=\"width:100%;\"><video tabindex='0' controls='controls' autoplay='autoplay' style=\"width:100%\"><source src='%@'></video></div>";
                    // The page plays with controls once loaded; onShowCustomView takes over if the
                    // user goes full screen.
                    mWebView.loadData(video.replace("%@",TextUtils.htmlEncode(discussion.getVideo())),
                            "text/html", "UTF-8"
                    );
                }
            });

        }
        // The like count is kept as a string and shown as-is.
        agreeNum.setText(discussion.getLike());
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeForDiscussion(discussion);
            }
        });
    }

    private void initContent(){
        // Puts a line break before every img tag so each image starts on its own line.
        String temp = discussion.getContent().replaceAll("<img src=", "<br><img src=");
        // Rendering repeats: each time an image finishes loading, initContent parses the whole
        // body again so the newly cached drawable is used.
        content.setText(Html.fromHtml(temp, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(final String source) {
                Drawable drawable = null;
                // Cached sources return at once, with the bounds set when they were loaded.
                if (drawableCache.containsKey(source)) {
                    drawable = drawableCache.get(source);
                }else {
                    // Null is returned while the image loads; the later re-render fills it in.
                    drawable = null;
                    ImageLoader.getInstance().loadImage(source, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Drawable drawable = new BitmapDrawable(getResources(), loadedImage);
                            // Bounds come from the Utils sizing for the bitmap's width and height;
                            // a drawable without bounds has zero size and would not show in the
                            // text.
                            drawable.setBounds(0, 0, Utils.getMeasuredWidth(DiscussionDetailActivity.this, loadedImage.getWidth(), loadedImage.getHeight()),
                                    Utils.getMeasuredHeight(DiscussionDetailActivity.this, loadedImage.getWidth(), loadedImage.getHeight()));
                            drawableCache.put(source, drawable);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted to the UI thread because it sets the TextView's text.
                                    initContent();
                                }
                            });
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }
                return drawable;
            }
        }, new Html.TagHandler() {
            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {


            }
        }));
    }

    /**
     * Rows are comments only; the list itself supplies the header. getItem and getItemId return
     * constant values because nothing here reads them.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return currentList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // BaseViewHolder.get reuses convertView when one is given, so each row's views are set
            // afresh below.
            BaseViewHolder baseViewHolder = BaseViewHolder.get(DiscussionDetailActivity.this, convertView, parent, R.layout.comment_item_layout, position);
            TextView name = (TextView)baseViewHolder.getView(R.id.name);
            TextView content = (TextView)baseViewHolder.getView(R.id.content);
            ImageView avatar = (ImageView)baseViewHolder.getView(R.id.avatar);
            TextView time = (TextView)baseViewHolder.getView(R.id.time);
            LinearLayout tagLayout = (LinearLayout)baseViewHolder.getView(R.id.tag_layout);
            // Appends a fixed suffix to the nickname.
            name.setText(currentList.get(position).getNickname() + " 说：");
            content.setText(currentList.get(position).getContent());
            time.setText(currentList.get(position).getAgo());
            ImageLoader.getInstance().displayImage(currentList.get(position).getAvatar(), avatar, SingerApplication.getSimpleOptions(R.drawable.avatar_default));
            // Recycled rows keep the previous comment's tag icons until cleared here; sizing
            // follows the same rule as the header tags.
            tagLayout.removeAllViews();
            if (currentList.get(position).getTags() != null) {
                for (int i = 0; i < currentList.get(position).getTags().length; i++){
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dip2px(DiscussionDetailActivity.this, 16), LinearLayout.LayoutParams.MATCH_PARENT);
                    User.Tag tag = currentList.get(position).getTags()[i];
                    ImageView imageView = new ImageView(DiscussionDetailActivity.this);
                    if (i != currentList.get(position).getTags().length - 1) layoutParams.rightMargin = Utils.dip2px(DiscussionDetailActivity.this, 4);
                    ImageLoader.getInstance().displayImage(tag.getTagicon(), imageView, SingerApplication.getSimpleOptions(0));
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    tagLayout.addView(imageView, layoutParams);
                }
            }

            return baseViewHolder.getConvertView();
        }
    };


    /**
     * Used when a logged-in user has no nickname in Var.profile; shows a notice and opens the
     * profile editor.
     */
    private void goToProfile(){
        ToastUtils.showMessage(this, "请先完善个人资料");
        Intent intent = new Intent(this, UpdateUserinfoActivity.class);
        startActivity(intent);
    }

    /**
     * Gates: without login it opens LoginActivity; with no profile or an empty nickname it opens
     * the profile editor; only then is the like sent.
     */
    private void agreeForDiscussion(final Discussion discussion) {
        if (!Var.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {

            if (Var.profile == null || Utils.isNullOrEmpty(Var.profile.getNickname())) {
                goToProfile();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("token", Var.user.getToken());
                bundle.putString("id", discussion.getId());
                Core.likeDiscussion(DiscussionDetailActivity.this, bundle, new CommonCallback() {
                    @Override
                    public void callback(Result result) {
                        if (result.isOK()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showMessage(DiscussionDetailActivity.this, "赞成功");
                                    // The like count is a numeric string, incremented locally
                                    // without refetching: "12" becomes "13".
                                    discussion.setLike((Integer.parseInt(discussion.getLike()) + 1) + "");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            agreeNum.setText(discussion.getLike());
                                        }
                                    });
                                }
                            });

                        }else {
                            ToastUtils.showMessage(DiscussionDetailActivity.this, result.getMsg());
                        }
                    }
                });
            }
        }
    }

    /**
     * Same login and nickname gates as liking, then empty input is rejected before anything is
     * sent.
     */
    private void send() {
        if (!Var.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            if (Var.profile == null || Utils.isNullOrEmpty(Var.profile.getNickname())) {
                goToProfile();
            } else {
                if (Utils.isNullOrEmpty(mCommentInput.getText().toString())){
                    ToastUtils.showMessage(this, "请输入内容");
                }else {
                    Bundle bundle = new Bundle();
                    bundle.putString("token", Var.user.getToken());
                    bundle.putString("discussid", discussion.getId());
                    bundle.putString("content", mCommentInput.getText().toString());
                    // The keyboard is hidden when the request starts, before the reply.
                    hideInput();
                    Core.addComment(DiscussionDetailActivity.this, bundle, new CommonCallback() {
                        @Override
                        public void callback(Result result) {
                            if (result.isOK()){
                                DiscussionDetailActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The input is cleared only on success, so the text of a
                                        // failed comment stays for resending.
                                        mCommentInput.setText("");
                                        Comment comment = (Comment)result.getBundle().getSerializable("comment");
                                        // The returned comment is appended at the end locally; the
                                        // comment list is not reloaded.
                                        currentList.add(comment);
                                        adapter.notifyDataSetChanged();
                                        ToastUtils.showMessage(DiscussionDetailActivity.this, "评论成功");
                                    }
                                });
                            }else {
                                ToastUtils.showMessage(DiscussionDetailActivity.this, result.getMsg());
                            }
                        }
                    });
                }
            }
        }
    }
}
