/*
 * Lists every topic in a pull-to-refresh list split into singer topics and common topics.
 * getTopicList requests all topics in one page. On the UI thread it sorts them by whether the
 * topic is of type "singer", then refreshes the adapter. When any singer topic exists, the adapter
 * shows a header row of up to eight singer slots first and then one row per common topic, so
 * common rows are shifted by one position. Tapping a singer slot or a topic icon opens
 * TopicDetailActivity with that topic's id.
 */
package com.qualemex.app.wsgs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.models.Topic;
import com.qualemex.app.wsgs.utils.BaseViewHolder;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AllTopicActivity extends BaseActivity{
	private PullToRefreshListView mPullRefreshListView;
	private Toolbar mToolBar;
	private TextView mTitleView;
	
	/**
	 * Filled by getTopicList and read directly by the adapter, which keeps no copy of its own.
	 */
	private ArrayList<Topic> mCommonTopicList = new ArrayList<Topic>();
	private ArrayList<Topic> mSingerTopicList = new ArrayList<Topic>();
	
	private BaseAdapter mAdapter = new BaseAdapter(){
		// True when the singer header row is shown; this decides the one-row offset for common
		// topics.
		private boolean isHasSinger(){
			return (null != mSingerTopicList && !mSingerTopicList.isEmpty());
		}
		// Two row layouts: the singer header (type 0) and a common topic row (type 1).
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			// Only position 0 is the header, and only when singer topics exist.
			if(position == 0 && null != mSingerTopicList && !mSingerTopicList.isEmpty()){
				return 0;
			}
			return 1;
		}
		@Override
		public int getCount() {
			// The count is the number of common topics plus one header row when singer topics
			// exist. For example, 5 common and 3 singer topics give 6 rows, and 0 common with 3
			// singer topics give 1 row.
			if(null == mCommonTopicList || mCommonTopicList.isEmpty()){
				return (null == mSingerTopicList || mSingerTopicList.isEmpty()) ? 0 : 1;
			}else{
				return (null == mSingerTopicList || mSingerTopicList.isEmpty()) ? mCommonTopicList.size() : mCommonTopicList.size() + 1;
			}
		}
		// getView builds rows straight from the two lists by position, so no item object or id is
		// exposed.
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
			BaseViewHolder holder = null;
			if(getItemViewType(position) != 0){
				// With a header present, position p shows common topic p-1; e.g. position 1 shows
				// the first common topic.
				holder = BaseViewHolder.get(AllTopicActivity.this, convertView, parent, R.layout.all_topic_listitem, isHasSinger() ? position-1 : position);
				ImageView img = (ImageView)holder.getView(R.id.topic_icon);
				TextView topicName = (TextView)holder.getView(R.id.topic_name);
				ImageLoader.getInstance().displayImage(mCommonTopicList.get(isHasSinger() ? position-1 : position).getIcon(), img,
						SingerApplication.getSimpleOptions(R.drawable.default_icon));
				topicName.setText(mCommonTopicList.get(isHasSinger() ? position-1 : position).getTitle());
				
				// Only the icon opens the topic detail, not the whole row.
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToDetailActivity(mCommonTopicList.get(isHasSinger() ? position-1 : position));
					}
				});
			}else{
				// Header row: eight fixed slots filled from mSingerTopicList in order.
				holder = BaseViewHolder.get(AllTopicActivity.this, convertView, parent, R.layout.topic_singer_layout, position);
				View singer1 = holder.getView(R.id.singer1); 
				View singer2 = holder.getView(R.id.singer2); 
				View singer3 = holder.getView(R.id.singer3); 
				View singer4 = holder.getView(R.id.singer4); 
				View singer5 = holder.getView(R.id.singer5); 
				View singer6 = holder.getView(R.id.singer6); 
				View singer7 = holder.getView(R.id.singer7); 
				View singer8 = holder.getView(R.id.singer8); 
				
				ArrayList<View> viewList = new ArrayList<View>();
				viewList.add(singer1);
				viewList.add(singer2);
				viewList.add(singer3);
				viewList.add(singer4);
				viewList.add(singer5);
				viewList.add(singer6);
				viewList.add(singer7);
				viewList.add(singer8);
				// Slots beyond the number of singer topics are hidden, so at most eight singer
				// topics are displayed.
				for(int i=0;i<viewList.size();i++){
					final int index = i;
					viewList.get(i).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goToDetailActivity(mSingerTopicList.get(index));
						}
					});
					// Each slot is a quarter of the screen width (>>2 divides by 4); e.g. 1080 px
					// gives 270 px, so four slots fit across.
					viewList.get(i).setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth(AllTopicActivity.this)>>2, LinearLayout.LayoutParams.WRAP_CONTENT));
					if(i<mSingerTopicList.size()){
						ImageView img = (ImageView) viewList.get(i).findViewById(R.id.avatar);
						TextView name = (TextView) viewList.get(i).findViewById(R.id.name);
						ImageLoader.getInstance().displayImage(mSingerTopicList.get(i).getIcon(), img, SingerApplication.getSimpleOptions(R.drawable.avatar_default));
						name.setText(mSingerTopicList.get(i).getTitle());
						viewList.get(i).setVisibility(View.VISIBLE);
					}else{
						viewList.get(i).setVisibility(View.GONE);
					}
				}
			}
			// Returns the recycled or newly inflated row view held by the holder.
			return holder.getConvertView();
		}}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.all_topic_activity);
		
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
		
		mTitleView.setText(R.string.all_topic);
		
		mPullRefreshListView = findViewById(R.id.pull_refresh_list);
		// Empty labels leave only the refresh animation visible.
		mPullRefreshListView.setLoadingDrawable(getResources().getDrawable(R.drawable.refresh_anim));
		mPullRefreshListView.setRefreshingLabel("");
		mPullRefreshListView.setReleaseLabel("");
		mPullRefreshListView.setPullLabel("");
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull reloads the whole topic list.
				getTopicList();
			}});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setAdapter(mAdapter);
		
		getTopicList();
	}
	
	public void getTopicList(){
		Bundle bundle = new Bundle();
		// Page 1 with Integer.MAX_VALUE per page asks for every topic in a single request.
		bundle.putString("page", "1");
		bundle.putString("perpage", String.valueOf(Integer.MAX_VALUE));
		
		Core.getTopicList(this, bundle, new CommonCallback() {
			@Override
			public void callback(final Result result) {
				// The lists and the adapter are only changed inside this Runnable on the UI
				// thread.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(result.isOK()){
							// Clearing before refilling prevents duplicates on refresh. The lists
							// are cleared only on success, so a failed refresh keeps the previous
							// rows.
							mSingerTopicList.clear();
							mCommonTopicList.clear();
							@SuppressWarnings("unchecked")
							ArrayList<Topic> list = (ArrayList<Topic>) result.getBundle().getSerializable("list");
							for(Topic topic : list){
								if(topic.isType("singer")){
									mSingerTopicList.add(topic);
								}else{
									mCommonTopicList.add(topic);
								}
							}
						}else{
							ToastUtils.showMessage(AllTopicActivity.this, result.getMsg());
						}
						// Runs on success and on failure, so the refresh indicator always stops.
						mPullRefreshListView.onRefreshComplete();
						mAdapter.notifyDataSetChanged();
					}});
			}});
	}
	
	/**
	 * The detail screen receives only the topic id, in the "id" extra.
	 */
	private void goToDetailActivity(Topic topic){
		Intent intent = new Intent(this, TopicDetailActivity.class);
		intent.putExtra("id", topic.getId());
		startActivity(intent);
	}
}
