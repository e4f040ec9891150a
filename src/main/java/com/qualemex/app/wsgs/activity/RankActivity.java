/*
 * Shows the singer ranking with a vote button per row and a notice about when voting opens.
 * onCreate starts two independent requests: getRankList fills rankList and the countdown tip, and
 * getVoteHistory fills the shared Var.mVotedSinger with ids the user already voted for. The
 * adapter reads both, so each callback calls notifyDataSetChanged and the rows are right once both
 * have returned, in either order. A successful vote updates that map and the row's count locally
 * instead of reloading. Tapping a row opens the singer's topic in TopicDetailActivity.
 */
package com.qualemex.app.wsgs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Rank;
import com.qualemex.app.wsgs.models.RankSinger;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.utils.BaseViewHolder;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RankActivity extends BaseActivity {

	private CountdownView mTime;
	private TextView mTipInfo;
	private View tipLayout;
	private Toolbar mToolBar;
	private TextView mTitleView;
	private PullToRefreshListView mPullRefreshListView;

	/**
	 * Rows in display order; rebuilt by getRankList and changed in place by a successful vote.
	 */
	protected ArrayList<RankSinger> rankList = new ArrayList<RankSinger>();
	/**
	 * Adapter over rankList; getItem and getItemId return placeholders, and the click handlers
	 * index rankList directly instead.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			if (rankList != null && !rankList.isEmpty()) {
				return rankList.size();
			}
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Every view below is set in both vote branches because the row may be a recycled
			// convertView.
			BaseViewHolder holder = BaseViewHolder.get(RankActivity.this,
					convertView, parent, R.layout.rank_singer_list_item,
					position);

			ImageView rankNum = (ImageView) holder.getView(R.id.rank_num);
			ImageView avatar = (ImageView) holder.getView(R.id.avatar);
			TextView name = (TextView) holder.getView(R.id.singer_name);
			TextView voteNum = (TextView) holder.getView(R.id.singer_vote);
			ImageView statusIcon = (ImageView) holder
					.getView(R.id.vote_status_icon);
			TextView detail = (TextView) holder
					.getView(R.id.vote_status_detail);

			// The rank badge is a drawable looked up by name, e.g. rank 3 resolves to drawable
			// rank_3.
			rankNum.setImageResource(getResources().getIdentifier(
					"rank_"
							+ rankList.get(position).getRank(), "drawable",
					getPackageName()));
			ImageLoader.getInstance().displayImage(rankList.get(position).getImage(), avatar,
					SingerApplication.getSimpleOptions(R.drawable.avatar_default));
			name.setText(rankList.get(position).getName());
			voteNum.setText(rankList.get(position).getCount());
			statusIcon.setImageResource(R.drawable.vote_icon_selector);
			final View voteLayout = holder.getView(R.id.vote_btn);
			// Var.mVotedSinger is used as a set of singer ids. A voted row gets a 12×12 dp
			// finished icon, grey text and a disabled button; an unvoted row gets a 10 dp wide, 13
			// dp high icon and an enabled button. Both branches reset size, image, text and
			// enabled state so a recycled row never keeps the other state.
			if (Var.mVotedSinger.containsKey(rankList.get(position).getId())) {
				statusIcon.setImageResource(R.drawable.icon_vote_finish);
				ViewGroup.LayoutParams params = statusIcon.getLayoutParams();
				params.height = Utils.dip2px(RankActivity.this, 12);
				params.width = Utils.dip2px(RankActivity.this, 12);
				statusIcon.setLayoutParams(params);
				detail.setText(R.string.voted);
				detail.setTextColor(getResources().getColor(R.color.color_cecece));
				voteLayout.setEnabled(false);
			} else {
				ViewGroup.LayoutParams params = statusIcon.getLayoutParams();
				params.height = Utils.dip2px(RankActivity.this, 13);
				params.width = Utils.dip2px(RankActivity.this, 10);
				statusIcon.setLayoutParams(params);
				statusIcon.setImageResource(R.drawable.vote_icon_selector);
				detail.setText(R.string.vote);
				detail.setTextColor(getResources().getColorStateList(R.color.vote_text_selector));
				voteLayout.setEnabled(true);
			}

			// A new listener is attached on every bind and captures this row's position.
			voteLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("id", rankList.get(position).getId());
					bundle.putString("token", Var.user.getToken());
					Core.voteForSinger(RankActivity.this, bundle, new CommonCallback() {
						
						@Override
						public void callback(Result result) {
							if(result.isOK()){
								RankActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The id is recorded and the count string incremented
										// locally, e.g. "41" becomes "42", then the list redraws
										// with this row in its voted state.
										Var.mVotedSinger.put(rankList.get(position).getId(), rankList.get(position).getId());
										rankList.get(position).setCount(String.valueOf(Integer.parseInt(rankList.get(position).getCount())+1));
										mAdapter.notifyDataSetChanged();
									}
								});
								ToastUtils.showMessage(RankActivity.this, "投票成功");
							}else{
								ToastUtils.showMessage(RankActivity.this, result.getMsg());				
							}
						}
					});
				}
			});

			return holder.getConvertView();

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_activity);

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
		mTitleView.setText(R.string.rank);

		mPullRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.pull_refresh_list);
		// Pull gestures are disabled, so the list only loads through getRankList.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullRefreshListView.setLoadingDrawable(this.getResources().getDrawable(
				R.drawable.refresh_anim));

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Click positions run one ahead of rankList indexes: position 1 opens the topic of
				// rankList.get(0).
				goToDetailActivity(rankList.get(position-1).getTopicid());
			}
			
		});
		actualListView.setAdapter(mAdapter);
		
		getRankList();
		getVoteHistory();

		mTime = findViewById(R.id.time);
		mTipInfo = findViewById(R.id.tip_info);
		tipLayout = findViewById(R.id.tip);

	}

	private void goToDetailActivity(String id) {
		Intent intent = new Intent(this, TopicDetailActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	/**
	 * Requests the ranking with no parameters. On success the list is rebuilt from rank.getVote(),
	 * and an absent vote list leaves it empty.
	 */
	public void getRankList() {
		Bundle bundle = new Bundle();
		Core.getRankList(RankActivity.this, bundle, new CommonCallback() {
			
			@Override
			public void callback(Result result) {
				if(result.isOK()){
					RankActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Rank rank = (Rank) result.getBundle().getSerializable("rank");
							rankList.clear();
							if (null!=rank && null!=rank.getVote()) {
								for (RankSinger rankSinger : rank.getVote()) {
									rankList.add(rankSinger);
								}
							}
							final String timeString = rank == null ? "0" : rank.getTime();
							// time is the wait in seconds before voting opens, and "0" leaves the
							// tip hidden. Above one day (86400 s) only whole days are shown, e.g.
							// 200000 s gives 2; otherwise the countdown runs for time*1000 ms,
							// e.g. 3600 s starts it at 3,600,000 ms.
							if(!"0".equals(timeString)){
								RankActivity.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										tipLayout.setVisibility(View.VISIBLE);
										long time = Long.parseLong(timeString);
										if(time > 86400){
											int day = (int)(time/86400);
											mTime.setVisibility(View.GONE);
											mTipInfo.setText(day + "日后开启投票通道");
										}else{
											mTime.customTimeShow(false,true, true, true, false);
											mTipInfo.setText("后开启投票通道");
											mTime.start(time * 1000);
										}
									}
								});
								
							}
							// A non-empty notice is shown under the list; an empty one leaves that
							// view as the layout set it.
							if(rank != null && !Utils.isNullOrEmpty(rank.getNotice())){
								((TextView)findViewById(R.id.vote_tip_buttom)).setVisibility(View.VISIBLE);
								((TextView)findViewById(R.id.vote_tip_buttom)).setText(rank.getNotice());
							}
							mAdapter.notifyDataSetChanged();
						}
					});
				}else{
					ToastUtils.showMessage(RankActivity.this, result.getMsg());				
				}
			}
		});
	}

	/**
	 * Replaces Var.mVotedSinger with the ids the server returns for the user's token, storing each
	 * id as both key and value; a failed request leaves the map unchanged and shows no message.
	 */
	public void getVoteHistory() {
		Bundle bundle = new Bundle();
		bundle.putString("token", Var.user.getToken());
		Core.getVotedSinger(RankActivity.this, bundle, new CommonCallback() {
			
			@Override
			public void callback(Result result) {
				if(result.isOK()){
					RankActivity.this.runOnUiThread(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							Var.mVotedSinger.clear();
							ArrayList<String> list = (ArrayList<String>) result.getBundle().getSerializable("list");
							for (String id : list) {
								Var.mVotedSinger.put(id, id);
							}
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}
}
