/*
 * Shows the current user's profile header and the discussions they posted. onCreate fetches the
 * profile with Core.getProfile into the shared Var.profile, and all of the user's discussions with
 * Core.getMyDiscussionList into mDiscussionList. The anonymous adapter renders mDiscussionList,
 * and both callbacks redraw through the UI thread. onResume redraws the header from Var.profile,
 * so edits made in UpdateUserinfoActivity appear on return. Likes go through Core.likeDiscussion
 * and are counted up locally. Coming back from a detail screen with RESULT_OK reloads the list.
 */
package com.qualemex.app.wsgs.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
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
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Discussion;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.models.User;
import com.qualemex.app.wsgs.utils.BaseViewHolder;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.meg7.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

public class UserCenterActivity extends BaseActivity{
	/**
	 * Request code for the detail screens opened from a row; onActivityResult reloads the list
	 * only for this code.
	 */
	public static final int BACK_TO_USERCENTER = 241;

	/**
	 * Null until the first list response arrives; getCount treats null as an empty list.
	 */
	private ArrayList<Discussion> mDiscussionList;
	private CircleImageView avatarImageView;
	private Toolbar mToolBar;
	private TextView nameTextView, signatureTextView;
	private ListView mDiscussionListView;
	private ImageView mSexImageView;
	private LinearLayout mTagView;
	private TextView mTitleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center_activity);
		
		mToolBar = findViewById(R.id.action_bar);
		mTitleView = findViewById(R.id.title_bar_title);

		mToolBar.setTitle("");
		setSupportActionBar(mToolBar);
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserCenterActivity.this.onBackPressed();
			}
		});
		mTitleView.setText(R.string.user_center);
		
		avatarImageView = findViewById(R.id.avatar);
		nameTextView = findViewById(R.id.name);
		mSexImageView = findViewById(R.id.sex);
		signatureTextView = findViewById(R.id.signature);
		mDiscussionListView = findViewById(R.id.my_discussion_list);
		// The adapter field is initialised with the instance, so it already exists when onCreate
		// binds it.
		mDiscussionListView.setAdapter(adapter);
		// Both requests run asynchronously; their results reach the views through runOnUiThread.
		getInfo();
		getMydiscussionList();
		
		mTagView = findViewById(R.id.tag_layout);

		// Tapping the header opens the profile editor; onResume shows its changes on return.
		findViewById(R.id.user_center_top).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserCenterActivity.this, UpdateUserinfoActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item opens OptionActivity, since the item is not checked.
		Intent intent = new Intent(this, OptionActivity.class);
		startActivity(intent);
		return true;
	}

	private void getInfo(){
		Bundle bundle = new Bundle();
		bundle.putString("token", Var.user.getToken());
		
		Core.getProfile(this, bundle, new CommonCallback() {
			@Override
			public void callback(Result result) {
				if(result.isOK()){
					// A missing profile is replaced by an empty one, so after any successful
					// response Var.profile is non-null for updateProfileView.
					User.Profile profile =(User.Profile) result.getBundle().getSerializable("profile");
					if(profile == null){
						profile = new User.Profile();
					}
					Var.profile = profile;
					updateProfileView();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This skips the redraw until some profile exists, because updateProfileView dereferences
		// Var.profile.
		if(Var.profile != null){
			updateProfileView(); 
		}
	}
	
	private void updateProfileView(){
		
		// Posted to the UI thread because the getInfo callback also calls this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance().displayImage(Var.profile.getAvatar(), avatarImageView,  SingerApplication.getSimpleOptions(R.drawable.avatar_default));
				if(!Utils.isNullOrEmpty(Var.profile.getNickname())){
					nameTextView.setText(Var.profile.getNickname());
				}else{
					nameTextView.setText(R.string.edit_nick_name);
				}
				if(!Utils.isNullOrEmpty(Var.profile.getSignature())){
					signatureTextView.setText(Var.profile.getSignature());
				}else{
					signatureTextView.setText(R.string.signature_empty);
				}
				// A null gender, or one equal to the compared label, shows the boy icon; any other
				// non-null value shows the girl icon.
				if(Var.profile.getGender() != null && !"男".equals(Var.profile.getGender())){
					mSexImageView.setImageResource(R.drawable.icon_girl);
				}else{
					mSexImageView.setImageResource(R.drawable.icon_boy);
				}
				// The tag row is rebuilt on every redraw, including each resume, so it is cleared
				// first to avoid duplicate icons.
				mTagView.removeAllViews();
				if(Var.profile == null || Var.profile.getTags() == null || Var.profile.getTags().length==0){
					mTagView.setVisibility(View.GONE);
				}else{
					mTagView.setVisibility(View.VISIBLE);
					for(int i=0; i<Var.profile.getTags().length; i++){
						// Each tag icon is 16dp wide at full height, with a 4dp right margin on
						// all but the last. For example, three tags take 16×3 + 4×2 = 56dp.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				        		Utils.dip2px(UserCenterActivity.this, 16), LinearLayout.LayoutParams.MATCH_PARENT);
						
						User.Tag tag = Var.profile.getTags()[i];
						ImageView imageView = new ImageView(UserCenterActivity.this);
						if(i != Var.profile.getTags().length-1){
							params.rightMargin = Utils.dip2px(UserCenterActivity.this, 4);
						}
						ImageLoader.getInstance().displayImage(tag.getTagicon(), imageView, SingerApplication.getSimpleOptions(0));
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						mTagView.addView(imageView, params);
					}
				}
			}
		});
	}
	/**
	 * Every row reads mDiscussionList by position. BaseViewHolder.get is given convertView, so
	 * views can be reused, and every field and listener is reset on each call.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			BaseViewHolder holder = BaseViewHolder.get(UserCenterActivity.this,
					convertView, parent,
					R.layout.my_discussion_list_item, position);
			
			TextView name = (TextView) holder.getView(R.id.name);
			TextView content = (TextView) holder.getView(R.id.content);
			ImageView avatar = (ImageView) holder.getView(R.id.avatar);
			ImageView image = (ImageView) holder.getView(R.id.image);
			TextView time = (TextView) holder.getView(R.id.time);
			
			name.setText(mDiscussionList.get(position).getNickname() + " 说：");
			time.setText(mDiscussionList.get(position).getAgo());
			String temp = mDiscussionList.get(position).getContent();
			// Image tags are removed before display. The lazy .*? stops at each tag's own "/>", so
			// "a<img src=x/>b<img src=y/>c" becomes "abc".
			temp = temp.replaceAll("<img src=.*?/>", "");
			// The image getter returns null and the tag handler does nothing, so no images are
			// fetched for the text itself.
			content.setText(Html.fromHtml(temp, new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					return null;
				}
			}, new Html.TagHandler() {
				@Override
				public void handleTag(boolean opening, String tag,
						Editable output, XMLReader xmlReader) {
				}
			}));
			
			ArrayList<String> stringList = new ArrayList<String>();  
			// The lazy pattern pulls each src value from the raw content; only the first becomes
			// the row's picture.
			Pattern pattern = Pattern.compile("<img src=(.*?)/>");
			Matcher matcher = pattern.matcher(mDiscussionList.get(position).getContent());
			while (matcher.find()) {
				stringList.add(matcher.group(1));
			}
			
			if(stringList.size() >= 1){
				image.setVisibility(View.VISIBLE);
				// Quotes and spaces are stripped, so src="a.jpg" captured as "\"a.jpg\" " becomes
				// a.jpg.
				String imageUrl = stringList.get(0).replaceAll("\"", "");
				imageUrl = imageUrl.replaceAll("'", "");
				ImageLoader.getInstance().displayImage(imageUrl.trim(), image, SingerApplication.getSimpleOptions(R.drawable.default_icon));
			}else{
				// INVISIBLE keeps the row's layout space. Loading an empty URI resets a recycled
				// view to the default icon.
				image.setVisibility(View.INVISIBLE);
				ImageLoader.getInstance().displayImage("", image, SingerApplication.getSimpleOptions(R.drawable.default_icon));
			}
			
			TextView agreeNum = (TextView) holder.getView(R.id.agree_num);
			TextView commentNum = (TextView) holder.getView(R.id.discussion_num);
			// getLike returns a String (agreeForDiscussion parses it), so these calls set text
			// rather than a resource id.
			agreeNum.setText(mDiscussionList.get(position).getLike());
			commentNum.setText(mDiscussionList.get(position).getComment());
			ImageLoader.getInstance().displayImage(mDiscussionList.get(position).getAvatar(), avatar, SingerApplication.getSimpleOptions(R.drawable.avatar_default));
			// The row and its comment button open the same detail screen with isMime set, and a
			// RESULT_OK return reloads the list.
			holder.getConvertView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserCenterActivity.this, DiscussionDetailActivity.class);
					intent.putExtra("discussion", (Serializable) mDiscussionList.get(position));
					intent.putExtra("isMime", true);
					startActivityForResult(intent, BACK_TO_USERCENTER);
				}
			});
			View agreeBtn = holder.getView(R.id.agree_btn);
			View commentBtn = holder.getView(R.id.discussion_btn);
			
			agreeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					agreeForDiscussion(mDiscussionList.get(position));
				}
			});
			commentBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserCenterActivity.this,DiscussionDetailActivity.class);
					intent.putExtra("discussion", (Serializable) mDiscussionList.get(position));
					intent.putExtra("isMime", true);
					startActivityForResult(intent, BACK_TO_USERCENTER);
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
			// Gives 0 for a null or empty list, so the ListView draws nothing before data arrives.
			return mDiscussionList != null && !mDiscussionList.isEmpty() ? mDiscussionList.size() : 0;
		}
	};

	private void getMydiscussionList(){
		Bundle bundle = new Bundle();
		bundle.putString("token", Var.user.getToken()); 
		// Page 1 with perpage Integer.MAX_VALUE, sent as "2147483647", asks for the whole list in
		// one page.
		bundle.putString("page", "1");
		bundle.putString("perpage", Integer.MAX_VALUE+"");
		bundle.putString("sort", "asc");
		bundle.putString("contenttype", "html");
		
		Core.getMyDiscussionList(this, bundle, new CommonCallback() {
			@Override
			public void callback(final Result result) {
				
				if(result.isOK()){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list is replaced whole on the UI thread before notifying, so
							// getView never reads a half-updated list.
							mDiscussionList = (ArrayList<Discussion>)result.getBundle().getSerializable("list");
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}
	
	
	private void agreeForDiscussion(final Discussion discussion){
		// Without a login, the login screen opens and no like request is sent.
		if(!Var.isLogin()){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("token", Var.user.getToken());
		bundle.putString("id", discussion.getId());
		Core.likeDiscussion(this, bundle, new CommonCallback() {
			@Override
			public void callback(Result result) {
				if(result.isOK()){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.showMessage(UserCenterActivity.this, "赞成功");
							// The count is raised locally, "5" becoming "6", on the same object
							// held in mDiscussionList, so the row updates without a refetch.
							discussion.setLike((Integer.parseInt(discussion.getLike()) + 1) + "");
							adapter.notifyDataSetChanged();
						}
					});
				}else{
					// On failure, the server's message is shown and the count is unchanged.
					ToastUtils.showMessage(UserCenterActivity.this, result.getMsg());
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		// Only a return from a discussion detail screen triggers a reload.
		if(BACK_TO_USERCENTER == requestCode){
			getMydiscussionList();
		}
	}
}
