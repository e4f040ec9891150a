/*
 * Shows a web page inside a WebView under a toolbar, taking the URL and the first title from the
 * launching intent's "url" and "title" extras. The WebChromeClient and onPageFinished replace that
 * title with the page's own title. When a page asks to show a custom view, such as full-screen
 * video, the chrome client hides the WebView and toolbar, puts the view in the videoView container
 * and switches to full-screen landscape; onHideCustomView reverses each step and goes back to
 * portrait. Links open in the same WebView, and the back key walks the WebView history before the
 * activity finishes. From API 17, page scripts can call getVersion through the "app" object.
 */
package com.qualemex.app.wsgs.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.utils.Utils;

public class CommonWebActivity extends BaseActivity {

	private WebView mWebview;
	private Toolbar mToolBar;
	private TextView mTitleView;
	/**
	 * Container for a page's custom view; onShowCustomView makes it visible and onHideCustomView
	 * empties and hides it again.
	 */
	protected FrameLayout videoView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_webview_activity);

		mWebview = findViewById(R.id.webview);
		mToolBar = findViewById(R.id.action_bar);
		mTitleView = findViewById(R.id.title_bar_title);
		videoView = findViewById(R.id.video);
		
		// The toolbar's own title is cleared so that only mTitleView shows a title.
		mToolBar.setTitle("");
		mToolBar.setNavigationIcon(R.drawable.icon_back);
		setSupportActionBar(mToolBar);
		
		String title = getIntent().getStringExtra("title");
		// A missing "title" extra shows an empty title until the page reports its own.
		mTitleView.setText(title == null ? "" : title);
		
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebSettings webSettings = mWebview.getSettings();

		mWebview.requestFocusFromTouch();
		webSettings.setJavaScriptEnabled(true); // 支持javascript
		webSettings.setPluginState(WebSettings.PluginState.ON); // 设置打开插件
		webSettings.setUseWideViewPort(false);
		webSettings.supportMultipleWindows();
		webSettings.setAllowFileAccess(true); // 设置可以访问文件
		webSettings.setNeedInitialFocus(true); // 当webview调用requestFocus时为webview设置节点

		webSettings.setBuiltInZoomControls(false); // 隐藏缩放按钮
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
		webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		webSettings.setLoadsImagesAutomatically(true); // 支持自动加载图片
		
		// Before API 17 a page reaches every public method of the bridge through reflection, so
		// the bridge is added only where pages see just its @JavascriptInterface methods.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebview.addJavascriptInterface(this, "app");
		}
		
		mWebview.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				mTitleView.setText(title);
			}

			// Stored so onHideCustomView can tell the WebView the custom view was dismissed; it
			// stays null if a hide arrives before any show.
			CustomViewCallback customViewCallback;

			@Override
			public void onShowCustomView(View view,
					CustomViewCallback callback) {
				customViewCallback = callback;
				// The WebView and toolbar are hidden before the view is attached, so the custom
				// view is the only visible content once the window goes full screen.
				mWebview.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
				mToolBar.setVisibility(View.GONE);

				videoView.addView(view);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				setFullScreen();
			}

			@Override
			public void onHideCustomView() {
				if (customViewCallback != null) {
					customViewCallback.onCustomViewHidden();
				}
				// Undoes onShowCustomView step by step: window flag, orientation, visibility, then
				// the container.
				quitFullScreen();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				mWebview.setVisibility(View.VISIBLE);
				mToolBar.setVisibility(View.VISIBLE);
				// Detaching the view matters because a View that still has a parent cannot be
				// added again by a later onShowCustomView.
				videoView.removeAllViews();
				videoView.setVisibility(View.GONE);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

		});

		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only a non-empty title replaces the current one, so a page without a title keeps
				// the one from the intent or from onReceivedTitle.
				if (!Utils.isNullOrEmpty(view.getTitle())) {
					mTitleView.setText(view.getTitle());
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every link navigation inside this
				// WebView.
				view.loadUrl(url);
				return true;
			}
		});
		mWebview.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		if (mWebview.canGoBack()) {
			mWebview.goBack();
			// Going back also drops the window's full-screen flag, but the orientation and view
			// visibility set by onShowCustomView are left as they are.
			quitFullScreen();
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// WebView.onPause and onResume exist only from API 11, so older platforms skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebview.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebview.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity; it must not be used after this call.
		mWebview.destroy();
		super.onDestroy();
	}

	private void setFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void quitFullScreen() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Only the full-screen bit is cleared from the current attributes, so the window's other
		// flags stay as they were.
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	/**
	 * Page scripts call this as app.getVersion(). It returns the package's versionName, or an
	 * empty string if the package lookup throws.
	 */
	@JavascriptInterface
	public String getVersion(){
		String version = "";
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
