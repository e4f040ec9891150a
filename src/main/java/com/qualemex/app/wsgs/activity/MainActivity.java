/*
 * Builds and drives the app's home screen: a toolbar, a left drawer menu, login-gated entry tiles,
 * a banner carousel and two horizontal lists fed from the server. In onCreate the views are wired
 * up and four Core requests are started. Each request callback stores its list in a field and then
 * binds views on the UI thread; the adapters read those fields when they draw. Login state is kept
 * in the "has_login" shared preference, which setLogin writes and SlidMenuAdapter reads to decide
 * whether the logout row shows. When Var.updateInfo asks for an update, a dialog offers to
 * download the new APK on a background thread with a progress dialog and then launch the
 * installer.
 */
package com.qualemex.app.wsgs.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.ServerConsts;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.debug.DataCenter;
import com.qualemex.app.wsgs.models.Banner;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Discussion;
import com.qualemex.app.wsgs.models.HomeTopic;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.models.StageUserInfo;
import com.qualemex.app.wsgs.models.User;
import com.qualemex.app.wsgs.utils.BaseViewHolder;
import com.qualemex.app.wsgs.utils.SharedPUtils;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.devsmart.android.ui.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * Home activity; onResume re-syncs the drawer with the current login state so it is correct after
 * returning from login or the user center.
 */
public class MainActivity extends BaseActivity  {

	private Toolbar mToolBar;
	private TextView mTitleView;
	private View allTopicView;
	private View applyView;
	private View voteView;

	private DrawerLayout mDrawerLayout;
	/**
	 * The drawer panel view, passed to closeDrawer after logout.
	 */
	private View mDrawerLeft;
	private ListView mSlidMenuListView;
	private SlidMenuAdapter mSlidAdapter;

	/**
	 * Banner carousel, configured once in initBanner after the banner request succeeds.
	 */
	protected ConvenientBanner<Banner> convenientBanner;
	private HorizontalListView mHotTopicListView;
	private HorizontalListView mHotDiscussionListView;
	private ImageView mTodayHotImageView;
	private TextView mTodayHotContent;

	/**
	 * Each list stays null until its request succeeds; the adapters and click handlers read these
	 * fields directly rather than keeping a copy.
	 */
	protected ArrayList<Banner> bannerList;
	protected ArrayList<HomeTopic> homeTopicList;
	protected ArrayList<Discussion> homeDiscussionList;
	protected ArrayList<HomeTopic> hotTopicList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

        // Push registration is started before any view setup.
        initXG();

		mToolBar = findViewById(R.id.action_bar);
		mTitleView = findViewById(R.id.title_bar_title);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerLeft = findViewById(R.id.left_drawer);

		mSlidMenuListView = findViewById(R.id.menu_list);
		mSlidAdapter = new SlidMenuAdapter(this);
		mSlidMenuListView.setAdapter(mSlidAdapter);
		// The positions handled here match the order of SlidMenuAdapter.strings and ids: 0 opens
		// feedback, 1 opens about, 2 logs out.
		mSlidMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						DataCenter.getInstance().onClick("help_button_fankui");
						Intent intent = new Intent(MainActivity.this, CommonWebActivity.class);
						intent.putExtra("url", Var.server.getBaseUrl() + "idea");
						intent.putExtra("title", "意见反馈");
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						break;
					case 1:
						DataCenter.getInstance().onClick("help_button_about");
						Intent aboutIntent = new Intent(MainActivity.this, CommonWebActivity.class);
						aboutIntent.putExtra("url", Var.server.getBaseUrl() + "about");
						aboutIntent.putExtra("title", "关于我们");
						aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(aboutIntent);
						break;
					case 2:
						DataCenter.getInstance().onClick("help_button_logout");
						// Logout removes the stored token and uid and resets Var.user and
						// Var.profile to empty objects. setLogin(false) then clears "has_login",
						// so the adapter hides row 2 on its next draw.
						SharedPUtils.remove(MainActivity.this, "token");
						SharedPUtils.remove(MainActivity.this, "uid");
						Var.user = new User();
						Var.profile = new User.Profile();
						setLogin(false);
						mDrawerLayout.closeDrawer(mDrawerLeft);
						break;
				}
			}
		});

		// The toolbar title is blanked so that only mTitleView shows text. It is set as the
		// support action bar before the menu is inflated in onCreateOptionsMenu.
		mToolBar.setTitle("");
		setSupportActionBar(mToolBar);

		// Every toolbar menu item does the same thing: it goes to login when logged out, or to the
		// user center otherwise.
		mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (!Var.isLogin()) {
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					startActivity(intent);
				}else {
					Intent intent = new Intent(MainActivity.this, UserCenterActivity.class);
					startActivity(intent);
				}
				return true;
			}
		});

		// The update check runs only here at creation. It relies on Var.updateInfo having been
		// filled before this activity starts.
		if (Var.updateInfo != null && Var.updateInfo.isNeedUpdate()) {
			showUpdataDialog();
		}

		allTopicView = findViewById(R.id.all_topic);
		allTopicView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, AllTopicActivity.class);
				startActivity(intent);
			}
		});

		// The apply and vote tiles send logged-out users to LoginActivity instead of their target.
		applyView = findViewById(R.id.apply);
		applyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!Var.isLogin()) {
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					startActivity(intent);
				}else {
					goToApplyActivity();
				}

			}
		});

		voteView = findViewById(R.id.vote_layout);
		voteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!Var.isLogin()) {
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					startActivity(intent);
				}else {
					Intent intent = new Intent(MainActivity.this, RankActivity.class);
					startActivity(intent);
				}

			}
		});

		convenientBanner = findViewById(R.id.convenientBanner);
		mHotTopicListView = findViewById(R.id.hot_topic_listview);
		mHotDiscussionListView = findViewById(R.id.hot_discussion_listview);
		mTodayHotImageView = findViewById(R.id.today_hot);
		mTodayHotContent = findViewById(R.id.today_hot_title);

		// The four requests run independently and may complete in any order; each callback touches
		// only its own field and views.
		getBanner();
		getHomeTopic();
		getHomeDiscussion();
		getHot();

		// These two bulletin links open the web screen with a fixed URL and no title extra.
		findViewById(R.id.live_audience_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, CommonWebActivity.class);
				intent.putExtra("url", ServerConsts.bulletin_apply);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});

		findViewById(R.id.live_tieba_awards).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, CommonWebActivity.class);
				intent.putExtra("url", ServerConsts.bulletin_tieba);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Consumes the event without doing anything; toolbar item clicks are handled by the listener
	 * set in onCreate.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the login state each time the activity becomes visible, so the logout row
		// appears or disappears after login or logout elsewhere.
		setLogin(Var.isLogin());
	}

	/**
	 * Persists the flag that SlidMenuAdapter.getView reads. The redraw is posted through
	 * runOnUiThread, so this can be called from threads other than the UI thread.
	 */
	public void setLogin(boolean isLogin) {
		SharedPUtils.putBoolean(this, "has_login", isLogin);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSlidAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shows the toolbar, the title and the whole drawer layout; hideTitleBarAndNv below does the
	 * reverse.
	 */
	public void showTitleBarAndNv() {
		mToolBar.setVisibility(View.VISIBLE);
		mTitleView.setVisibility(View.VISIBLE);
		mDrawerLayout.setVisibility(View.VISIBLE);
	}

	public void hideTitleBarAndNv() {
		mToolBar.setVisibility(View.GONE);
		mTitleView.setVisibility(View.GONE);
		mDrawerLayout.setVisibility(View.GONE);
	}




	/**
	 * Double-back-to-exit state. The first press sets mIsExit and posts MSG_EXIT_REMOVE, which
	 * clears it after EXIT_DURATION. Example: a press at 0 s and another at 1.5 s exits, but a
	 * second press at 2.5 s finds the flag cleared and only shows the toast again.
	 */
	private boolean mIsExit = false;
	private static final int MSG_EXIT_REMOVE = 1;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, which is the main
	 * thread for an activity.
	 */
	private Handler mExitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mIsExit = false;
		}
	};
	private static final int EXIT_DURATION = 2 * 1000;

	@Override
	public void onBackPressed() {
		// A second press inside the window finishes the activity and then ends the whole process.
		if(mIsExit)
		{
			finish();
			System.exit(0);
		}else
		{
			mIsExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mExitHandler.sendEmptyMessageDelayed(MSG_EXIT_REMOVE, EXIT_DURATION);
		}
	}

	/**
	 * Turns on push debug output, registers for push with the application context and starts the
	 * push service.
	 */
	private void initXG() {
		XGPushConfig.enableDebug(this, true);

		Context context = getApplicationContext();

		XGPushManager.registerPush(context);

		Intent service = new Intent(context, XGPushService.class);
		context.startService(service);

	}

	// 从服务器获取APK
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// This runs only when external storage is mounted; otherwise the method returns null
			// without touching the network. The connect timeout is 5000 ms.
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// A max of 100 makes the progress value a percentage.
			pd.setMax(100);
			// 获取到文件的大小
			int max = conn.getContentLength();
			InputStream is = conn.getInputStream();
			// The APK is written to a fixed name, update.apk, in the external storage root, so
			// each download overwrites the last one.
			File file = new File(Environment.getExternalStorageDirectory(),
					"update.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;

			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// 获取当前下载量
				if (max > 0) {
					// The multiplication is done in long so large files do not overflow int.
					// Example: total 512000 of max 1024000 gives 51200000 / 1024000 = 50. When the
					// server gives no content length (-1), max is not positive and the bar stays
					// where it is.
					pd.setProgress((int) ((total * 100L) / max));
				}
			}
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			return null;
		}
	}


	/**
	 * Message codes dispatched by handler; downLoadApk sends DOWN_ERROR from its worker thread.
	 */
	protected static final int UPDATA_CLIENT = 1;
	protected static final int GET_UNDATAINFO_ERROR = 2;
	protected static final int DOWN_ERROR = 3;

	/**
	 * The title uses the new version name and the body uses its description. Confirm starts
	 * downLoadApk. Cancel just closes the dialog, unless the update is forced, in which case it
	 * finishes the activity and ends the process.
	 */
	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new  AlertDialog.Builder(this) ;
		builer.setTitle(Var.updateInfo.configVersion + "版本升级");
		builer.setMessage(Var.updateInfo.versionDesc);
		//当点确定按钮时从服务器上下载 新的apk 然后安装
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downLoadApk();
			}
		});
		//当点取消按钮时，强制更新则退出程序
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (Var.updateInfo.isForceUpdate()) {
					MainActivity.this.finish();
					System.exit(0);
				}
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}


	/**
	 * Runs on the main thread, so the background download thread reports failure here to show a
	 * toast.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case UPDATA_CLIENT:
					showUpdataDialog();
					break;
				case GET_UNDATAINFO_ERROR:
					Toast.makeText(getApplicationContext(), "获取服务器更新信息失败", Toast.LENGTH_LONG).show();
					break;
				case DOWN_ERROR:
					//下载apk失败
					Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	/*
	* 从服务器中下载APK
	*/
	protected void downLoadApk() {
		// The progress dialog cannot be cancelled with back. It is created and shown on the UI
		// thread before the worker starts, and getFileFromServer advances it from the worker.
		final ProgressDialog pd;    //进度条对话框
		pd = new  ProgressDialog(this);
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread(){
			@Override
			public void run() {
				try {
					// Any exception from the download or from installApk lands in the catch block.
					// That block dismisses the dialog and posts DOWN_ERROR so the toast is shown
					// on the main thread.
					File file = getFileFromServer(Var.updateInfo.openUrl, pd);
					installApk(file);
					pd.dismiss(); //结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	//安装apk
	protected void installApk(File file) {
		// Opens the downloaded file with ACTION_VIEW and the APK MIME type, so the system package
		// installer handles it. FLAG_ACTIVITY_NEW_TASK is set on the intent.
		Intent intent = new Intent();
		//执行动作
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
	}


	/**
	 * On success the list is stored and initBanner runs on the UI thread. A failed result is
	 * ignored, and the carousel is left unconfigured.
	 */
	private void getBanner() {
		Core.getBanner(this, new Bundle(), new CommonCallback() {
			@Override
			public void callback(Result result) {
				if (result.isOK()) {
					bannerList = (ArrayList<Banner>) result.getBundle().getSerializable("list");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initBanner();
						}
					});
				}
			}
		});
	}

	/**
	 * Only the first hot topic is used: its name, image and id fill the "today hot" block. A null
	 * or empty list leaves that block untouched.
	 */
	private void getHot() {
		Core.getHot(this, new Bundle(), new CommonCallback() {
			@Override
			public void callback(Result result) {
				if (result.isOK()) {
					hotTopicList = (ArrayList<HomeTopic>) result.getBundle().getSerializable("list");
					if (hotTopicList != null && !hotTopicList.isEmpty()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTodayHotContent.setText(hotTopicList.get(0).getName());
								ImageLoader.getInstance().displayImage(hotTopicList.get(0).getImage(),
										mTodayHotImageView, SingerApplication.getSimpleOptions(R.drawable.default_icon));
								mTodayHotImageView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// This reads hotTopicList at click time, so it follows
										// whatever the field holds then.
										goToDetailActivity(hotTopicList.get(0).getId());
									}
								});
							}
						});
					}
				}
			}
		});
	}

	/**
	 * A new adapter is set on each success; HotTopicAdapter reads homeTopicList live through the
	 * outer instance.
	 */
	private void getHomeTopic() {
		Core.getHomeTopic(this, new Bundle(), new CommonCallback() {
			@Override
			public void callback(Result result) {
				if (result.isOK()) {
					homeTopicList = (ArrayList<HomeTopic>) result.getBundle().getSerializable("list");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mHotTopicListView.setAdapter(new HotTopicAdapter());
						}
					});
				}
			}
		});
	}


	private void getHomeDiscussion() {
		Core.getHomeDiscussion(this, new Bundle(), new CommonCallback() {
			@Override
			public void callback(Result result) {
				if (result.isOK()) {
					homeDiscussionList = (ArrayList<Discussion>) result.getBundle().getSerializable("list");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mHotDiscussionListView.setAdapter(new HotDiscussionAdapter());
							// A tapped discussion is passed whole, with isNeedRequest true, to the
							// detail screen. The position indexes homeDiscussionList directly.
							mHotDiscussionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									Intent intent = new Intent(MainActivity.this, DiscussionDetailActivity.class);
									intent.putExtra("isNeedRequest",true);
									intent.putExtra("discussion", homeDiscussionList.get(position));
									startActivity(intent);
								}
							});
						}
					});
				}
			}
		});
	}


	/**
	 * Sets up the pages from bannerList with two indicator drawables, centred, and auto-advancing
	 * every 5000 ms. Clicks dispatch on banner type: "client" checks the value for vote, apply or
	 * alltopic; "view" opens the value as a URL; "topic" opens the topic detail by id;
	 * "discussion" opens the discussion detail. A type or value not matched here does nothing.
	 */
	private void initBanner() {
		convenientBanner.setPages(
				new CBViewHolderCreator<LocalImageHolderView>() {
					@Override
					public LocalImageHolderView createHolder() {
						return new LocalImageHolderView();
					}
				}, bannerList)
				.setPageIndicator(new int[]{R.drawable.page_normal, R.drawable.page_focus})
				.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
				.startTurning(5000)
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// The position indexes bannerList, the same list passed to setPages.
						Banner banner = bannerList.get(position);
						if (banner.isType("client")) {
							if (banner.isValue("vote")) {
								// The vote and apply banners apply the same login gate as the
								// tiles in onCreate.
								if (!Var.isLogin()) {
									Intent intent = new Intent(MainActivity.this, LoginActivity.class);
									startActivity(intent);
								}else {
									Intent intent = new Intent(MainActivity.this, RankActivity.class);
									startActivity(intent);
								}
							}else if (banner.isValue("apply")) {
								if (!Var.isLogin()) {
									Intent intent = new Intent(MainActivity.this, LoginActivity.class);
									startActivity(intent);
								}else {
									goToApplyActivity();
								}
							} else if (banner.isValue("alltopic")) {
								Intent intent = new Intent(MainActivity.this, AllTopicActivity.class);
								startActivity(intent);
							}
						} else if (banner.isType("view")) {
							Intent intent = new Intent(MainActivity.this, CommonWebActivity.class);
							intent.putExtra("url", banner.getValue());
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						} else if (banner.isType("topic")) {
							goToDetailActivity(banner.getValue());
						} else if (banner.isType("discussion")) {
							Intent intent = new Intent(MainActivity.this, DiscussionDetailActivity.class);
							// Only the id is set on this Discussion, and unlike the home list no
							// isNeedRequest extra is added.
							Discussion discussion = new Discussion();
							discussion.setId(banner.getValue());
							intent.putExtra("discussion",discussion);
							startActivity(intent);
						}
					}
				});
	}

	/**
	 * Page view for the carousel. createView must run before UpdateUI because it assigns the
	 * imageView that UpdateUI loads into.
	 */
	public class LocalImageHolderView implements com.bigkoo.convenientbanner.holder.Holder<Banner> {
		private ImageView imageView;

		@Override
		public View createView(Context context) {
			//你可以通过layout文件来创建，也可以像我一样用代码创建，不一定是Image，任何控件都可以进行翻页
			imageView = new ImageView(context);
			// FIT_XY stretches the banner image to fill the page, regardless of its aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			return imageView;
		}

		@Override
		public void UpdateUI(Context context, int position, Banner data) {
			// Loads the banner image asynchronously, using the default icon options from
			// SingerApplication.
			ImageLoader.getInstance().displayImage(data.getImage(),imageView, SingerApplication.getSimpleOptions(R.drawable.default_icon));
		}
	}

	/**
	 * Opens the topic detail screen with the topic id as the "id" extra.
	 */
	private void goToDetailActivity(String id) {
		Intent intent = new Intent(this, TopicDetailActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	/**
	 * Shows a non-titled spinner, then fetches the stage user info and dismisses the spinner in
	 * the callback. The result is cached in Var.stageUserInfo. ApplyActivity opens only when the
	 * info is non-null, its apply status is non-empty and isStatus("0") is false. Otherwise a
	 * "please wait" toast shows. A failed request shows the server's message.
	 */
	private void goToApplyActivity() {
		final ProgressDialog mSpinner = new ProgressDialog(this);
		mSpinner.setCanceledOnTouchOutside(false);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("loading...");
		mSpinner.show();

		Core.getStageUserInfo(this, new Bundle(), new CommonCallback() {
			@Override
			public void callback(Result result) {
				mSpinner.dismiss();
				if (result.isOK()) {
					Var.stageUserInfo = (StageUserInfo) result.getBundle().getSerializable("info");
					if (Var.stageUserInfo != null && !Utils.isNullOrEmpty(Var.stageUserInfo.getApplyStatus()) && !Var.stageUserInfo.isStatus("0")) {
						Intent intent = new Intent(MainActivity.this, ApplyActivity.class);
						startActivity(intent);
					} else {
						ToastUtils.showMessage(MainActivity.this, "未开始报名，请耐心等待。");
					}
				} else {
					ToastUtils.showMessage(MainActivity.this, result.getMsg());
				}
			}
		});
	}

	/**
	 * Static adapter for the drawer: strings and ids are parallel arrays indexed by position, and
	 * the count is their length of 3. getItem and getItemId return placeholders, so clicks are
	 * handled by position in onCreate.
	 */
	public static class SlidMenuAdapter extends BaseAdapter {
		private Context context;

		public SlidMenuAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return strings.length;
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
			BaseViewHolder holder = BaseViewHolder.get(context, convertView, parent, R.layout.sliding_menu_item, position);

			ImageView icon = (ImageView) holder.getView(R.id.icon);
			icon.setImageResource(ids[position]);
			TextView titleText = (TextView) holder.getView(R.id.title);
			titleText.setText(strings[position]);
			// Visibility is reset to VISIBLE first because a recycled row may have been hidden
			// while it was the logout row.
			holder.getConvertView().setVisibility(View.VISIBLE);

			// 未登录需要隐藏退出登录
			if (!SharedPUtils.getBoolean(context, "has_login", false) // 未登录
					&& position == 2 ) { // 退出登录控件
				// While logged out, the logout row (position 2) is hidden with GONE but still
				// counted in getCount.
				holder.getConvertView().setVisibility(View.GONE);
			}
			return holder.getConvertView();
		}


		/**
		 * The order here fixes the position numbers that the drawer click switch in onCreate
		 * depends on.
		 */
		public static final String strings[] = {"意见反馈",  "关于我们", "退出登录"};
		public static final int ids[] = {R.drawable.feedback,  R.drawable.about_us, R.drawable.logout};
	}


	/**
	 * Inner adapter over the activity's homeTopicList. It reports 0 items while the list is null
	 * or empty, so getView is not called before data arrives.
	 */
	public class HotTopicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return homeTopicList != null && !homeTopicList.isEmpty() ? homeTopicList.size() : 0;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			BaseViewHolder holder = BaseViewHolder.get(MainActivity.this, convertView, parent, R.layout.hot_topic_list_item, position);
			TextView mName = (TextView) holder.getView(R.id.topic_name);
			TextView mNum = (TextView) holder.getView(R.id.topic_num);
			ImageView mImage = (ImageView) holder.getView(R.id.topic_icon);
			mName.setText(homeTopicList.get(position).getName());
			// The member count is shown with a "people" suffix.
			mNum.setText(homeTopicList.get(position).getCount() + "人");
			ImageLoader.getInstance().displayImage(homeTopicList.get(position).getImage(),mImage, SingerApplication.getSimpleOptions(R.drawable.default_icon));
			// Only the image is clickable. position is final so the listener opens the detail for
			// the row it was bound to.
			mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToDetailActivity(homeTopicList.get(position).getId());
				}
			});
			return holder.getConvertView();
		}
	}


	/**
	 * Inner adapter over homeDiscussionList, with the same null or empty guard as HotTopicAdapter.
	 */
	public class HotDiscussionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return homeDiscussionList != null && !homeDiscussionList.isEmpty() ? homeDiscussionList.size() : 0;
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
			BaseViewHolder holder = BaseViewHolder.get(MainActivity.this, convertView, parent, R.layout.hot_discussion_list_item, position);
			TextView mName = (TextView) holder.getView(R.id.name);
			TextView mContent = (TextView) holder.getView(R.id.content);
			ImageView mAvatar = (ImageView) holder.getView(R.id.avatar);
			// The nickname is followed by a "says:" suffix.
			mName.setText(homeDiscussionList.get(position).getNickname() + " 说：");
			String tmp =  homeDiscussionList.get(position).getContent();
			// This strips img tags before HTML parsing, matching lazily up to the first "/>".
			// Example: `hi<img src="a.png"/>!` becomes `hi!`.
			String content = tmp.replaceAll("<img src=(.*?)/>", "");
			// 不加载图片，也不处理自定义标签
			mContent.setText(Html.fromHtml(content, new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					return null;
				}
			}, new Html.TagHandler() {
				@Override
				public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
				}
			}));
			// The avatar loads asynchronously with the default avatar image as placeholder.
			ImageLoader.getInstance().displayImage(homeDiscussionList.get(position).getAvatar(),mAvatar, SingerApplication.getSimpleOptions(R.drawable.avatar_default));
			return holder.getConvertView();
		}
	}




}
