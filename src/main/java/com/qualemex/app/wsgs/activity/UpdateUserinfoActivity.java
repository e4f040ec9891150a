/*
 * Lets the signed-in user edit their profile. The fields are filled from the shared Var.profile,
 * and changes are sent through Core.editProfile; on success they are copied back into Var.profile
 * and the screen closes. Tapping the avatar opens a system image chooser. The picked image is
 * re-encoded as a JPEG file in external storage, read back, Base64-encoded into a data URI and
 * uploaded through Core.uploadResource. The URL that upload returns is kept in photoUrl, so the
 * next save sends it as the avatar; sex and photoUrl hold these pending values between steps.
 */
package com.qualemex.app.wsgs.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.LoadingDialog;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.utils.FileUtils;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.bigkoo.pickerview.OptionsPickerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class UpdateUserinfoActivity extends BaseActivity{
	private Toolbar mToolBar;
	/**
	 * Choices offered by the gender picker; the chosen entry's text is what gets stored in sex and
	 * sent to the server.
	 */
	private ArrayList<String> sexItems = new ArrayList<String>();

	private EditText mNickname, mMotto, mAddress;
	private ImageView mAvatarImageView;
	private TextView mSex;
	private TextView mTitleView;
	/**
	 * Pending gender and avatar URL, seeded from Var.profile in onCreate and replaced by a picker
	 * choice or a successful upload.
	 */
	String sex="", photoUrl="";

	/**
	 * Request code handed to startActivityForResult in photo(); onActivityResult uses it to pick
	 * the bitmap re-encoding branch.
	 */
	private static final int REQUEST_PHOTO = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_userinfo_activity);
		
		mToolBar = findViewById(R.id.action_bar);
		mAvatarImageView = findViewById(R.id.user_photo);

		mNickname = findViewById(R.id.edit_nickname);
		mSex = findViewById(R.id.edit_sex);
		mMotto = findViewById(R.id.edit_motto);
		mAddress = findViewById(R.id.edit_address);

		mToolBar.setTitle("");
		setSupportActionBar(mToolBar);
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateUserinfoActivity.this.onBackPressed();
			}
		});
		sexItems.add("男");
		sexItems.add("女");

		// Var.profile must already be set when this screen starts, since its getters are called
		// without a null check.
		sex = Var.profile.getGender();
		photoUrl = Var.profile.getAvatar();
		
		mTitleView = findViewById(R.id.title_bar_title);
		mTitleView.setText(R.string.user_center);

		mSex.setText(sex);
		findViewById(R.id.update_sex_cell).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OptionsPickerView opView = new OptionsPickerView(UpdateUserinfoActivity.this);
                opView.setPicker(sexItems);
                opView.setCyclic(false);
                opView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2, int options3) {
						// options1 is an index into sexItems, so picking the second row gives
						// index 1 and the second label.
						sex = sexItems.get(options1);
						mSex.setText(sexItems.get(options1));
					}
				});
                opView.show();
			}
		});
		
		mAvatarImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photo();
			}
		});
		// Repopulates every field from Var.profile after the listeners are attached.
		updateInfo();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apply, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_right).setTitle("保存");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is not checked, so any menu item starts a save.
		saveInfo();
		return true;
	}

	public void photo(){
		// Asks for any openable image; the result returns to onActivityResult under REQUEST_PHOTO.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");

		startActivityForResult(Intent.createChooser(intent,"选择图片"), REQUEST_PHOTO);
	}

	/**
	 * Reads only Var.profile, not the pending sex or photoUrl fields, so unsaved choices are not
	 * reflected here.
	 */
	public void updateInfo(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance().displayImage(Var.profile.getAvatar(), mAvatarImageView,
		                SingerApplication.getSimpleOptions(R.drawable.avatar_default));
				mNickname.setText(Var.profile.getNickname());
				mSex.setText(Var.profile.getGender());
				mAddress.setText(Var.profile.getAddress());
				mMotto.setText(Var.profile.getSignature());
			}
		});
	}
	
	/**
	 * 更新资料
	 */
	public void saveInfo(){
		Bundle bundle = new Bundle();
		bundle.putString("token", Var.user.getToken());
		bundle.putString("nickname", mNickname.getText().toString());
		bundle.putString("gender", sex);
		// The avatar key is left out of the request when photoUrl is null or empty.
		if(!Utils.isNullOrEmpty(photoUrl)){
			bundle.putString("avatar", photoUrl);
		}
		bundle.putString("address", mAddress.getText().toString());
		bundle.putString("signature", mMotto.getText().toString());
		
		final LoadingDialog dialog = LoadingDialog.createDialog(this);
		dialog.show();
		// The UI work in the callback is posted with runOnUiThread.
		Core.editProfile(this, bundle, new CommonCallback() {
			@Override
			public void callback(final Result result) {
				dialog.dismiss();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(result.isOK()){
							Toast.makeText(UpdateUserinfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							// Var.profile changes only after the server accepts the edit.
							// UserCenterActivity redraws from it in onResume, so it shows the new
							// values when this screen finishes.
							Var.profile.setNickname(mNickname.getText().toString());
							Var.profile.setGender(sex);
							if(!Utils.isNullOrEmpty(photoUrl)){
								Var.profile.setAvatar(photoUrl);
							}
							Var.profile.setAddress(mAddress.getText().toString());
							Var.profile.setSignature(mMotto.getText().toString());
							UpdateUserinfoActivity.this.finish();
						}else{
							Toast.makeText(UpdateUserinfoActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick ends here with no upload.
		if (resultCode != RESULT_OK) {
			return;
		}
		Uri uri = data.getData();
		String imgString = null;
		
		// For the chooser request, the image is decoded through the content resolver, or taken
		// from the "data" extra when no URI came back, then re-encoded to one fixed file. Other
		// request codes read the URI path as a file directly.
		if (REQUEST_PHOTO == requestCode) {
			// Each pick reuses this path; saveImage opens it without append, so the previous image
			// is overwritten.
			String filePath = FileUtils.getExternalStorageDirectory() + "/wsgs_photp.jpg";
			Bitmap bitmap = null;
			
			if(uri  != null){
	            try
	            {
	                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	                return;
	            }
			}
            else
            {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
            if (!saveImage(bitmap, filePath)) return;
			// After compressing, only the JPEG file is used, so the bitmap is released here.
			bitmap.recycle();   
			
			
            //filePath为文件的路径，通过以下的方式去获取字符串的值
			try {
				File file=new File(filePath);
	            FileInputStream inputFile = new FileInputStream(file);
	            // The buffer is sized to the whole file and filled by a single read call.
	            byte[] buffer = new byte[(int)file.length()];
	            try
	            {
	                inputFile.read(buffer);
	                inputFile.close(); 
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();
	            }
	            imgString = Base64.encodeToString(buffer, Base64.DEFAULT);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}else{
			
			try {
				File file=new File(uri.getPath());
	            FileInputStream inputFile = new FileInputStream(file);
	            byte[] buffer = new byte[(int)file.length()];
	            try
	            {
	                inputFile.read(buffer);
	                inputFile.close(); 
	                imgString =  Base64.encodeToString(buffer, Base64.DEFAULT);
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();
	            }
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		// The prefix turns the bare Base64 text into a JPEG data URI for the upload's "data"
		// field; a file that could not be read uploads nothing.
		if (imgString == null) return;
		imgString = "data:image/jpeg;base64,"+imgString;
		
		if(imgString != null){
			// Base64.DEFAULT wraps its output with line breaks; stripping them leaves the data URI
			// on a single line.
			if(imgString.contains("\n")){
				Pattern p=Pattern.compile("\n");
				imgString = p.matcher(imgString).replaceAll("");
			}
		}
		final String finalimgString = imgString;
		// The Handler is created on the main thread that runs onActivityResult, so the dialog and
		// upload start after this method returns.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				final ProgressDialog dialog = new ProgressDialog(UpdateUserinfoActivity.this);
				dialog.setTitle("上传中");
				dialog.setCancelable(false);
				dialog.show();
				Bundle bundle = new Bundle();
				bundle.putString("data", finalimgString);
				bundle.putString("token", Var.user.getToken());
				bundle.putString("type", "image");
				bundle.putString("biztype", "avatar");
				
				Core.uploadResource(UpdateUserinfoActivity.this, bundle, new CommonCallback() {
					@Override
					public void callback(Result result) {
						dialog.dismiss();
						if(result.isOK()){
							ToastUtils.showMessage(UpdateUserinfoActivity.this, "上传成功");
							final String srcUrl = result.getBundle().getString("url");
							// Only the pending URL changes here; the profile's avatar is updated
							// when saveInfo later succeeds.
							photoUrl = srcUrl;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImageLoader.getInstance().displayImage(srcUrl, mAvatarImageView, SingerApplication.getSimpleOptions(R.drawable.avatar_default));
								}
							});
						}else{
							ToastUtils.showMessage(UpdateUserinfoActivity.this, result.getMsg());
						}
					}
				});
				
			}
		});
	}
	
	/**
	 * Writes the bitmap as JPEG to spath, creating missing parent directories first. It returns
	 * true on success and false after printing any exception.
	 */
	public static boolean saveImage(Bitmap photo, String spath) {   
	    try {   
	        File file=new File(spath);
	        if(!file.exists()){
		        file.getParentFile().mkdirs();
		        file.createNewFile();
	        }
	        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(spath, false));   
	        // Quality 30 on the 0–100 scale keeps the uploaded file small at the cost of detail.
	        photo.compress(Bitmap.CompressFormat.JPEG, 30, bos);   
	        bos.flush();   
	        bos.close();   
	        return true;   
	    } catch (Exception e) {   
	        e.printStackTrace();   
	        return false;   
	    }   
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity itself hides the soft keyboard.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			hideInput();
		}
		return super.onTouchEvent(event);
	}
}
