/*
 * Lets the user write a discussion post for a topic, embed uploaded pictures in it, and submit it
 * as HTML. Picking a picture runs photo() and then onActivityResult, which turns the image into a
 * base64 JPEG data URI and uploads it. On success getBitmapSpan and insertIntoEditText put an
 * ImageSpan over the picture's path text in the editor, and mUrlMap records each path against its
 * uploaded URL. Submitting through the options menu rewrites each recorded path into an img tag
 * and sends the text with the topic id from the launching intent's "id" extra and the token in
 * Var.user.
 */
package com.qualemex.app.wsgs.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.utils.FileUtils;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class NewDiscussionActivity extends BaseActivity {

	/**
	 * Request code for the image chooser; onActivityResult uses it to choose the branch that
	 * decodes and re-encodes a bitmap.
	 */
	private final static int REQUEST_PHOTO = 1;

	private Toolbar mToolBar;
	private TextView mTitleView;
	private ImageView mAddPhoto;
	private EditText mInputText;
	private TextView mRemainTip;
	/**
	 * Last picked picture, kept in a field because the upload callback in onActivityResult builds
	 * the editor span from it after the upload returns.
	 */
	private Bitmap bitmap;

	/**
	 * URL of the most recently uploaded picture, set in the upload callback.
	 */
	String photoUrl = "";
	/**
	 * Maps the text under each inserted ImageSpan, which is the picture's Uri path, to its
	 * uploaded URL; onOptionsItemSelected uses the keys to find pictures in the plain text.
	 */
	private HashMap<String, String> mUrlMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_discussion_layout);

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
		mTitleView.setText(R.string.new_discussion);

		mAddPhoto = findViewById(R.id.add_photo);
		mRemainTip = findViewById(R.id.remain_tip);
		mInputText = findViewById(R.id.input_edit);
		mInputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Shows characters typed against a 2000 limit, e.g. 15 characters gives "15/2000";
				// an inserted picture counts with the full length of its path text.
				mRemainTip.setText(s.length() + "/2000");
			}
		});
		// Opens the soft keyboard for the input field 200 ms after creation rather than at once.
		mInputText.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(mInputText, 0);
			}
		}, 200);
		// Initial counter value, needed because afterTextChanged only runs once the text changes.
		mRemainTip.setText("0/2000");

		mAddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photo();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.apply, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_right).setTitle(R.string.submit);
		return true;
	}

	/**
	 * The selected item is not inspected: the menu from R.menu.apply, retitled to submit in
	 * onPrepareOptionsMenu, supplies the action that runs this submit path.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		String original = mInputText.getText().toString();
		if (null != original && original.length() != 0) {
			// Each picture key is replaced throughout the text with an img tag holding its URL,
			// e.g. a key "/x/1" mapped to "u" turns "hi/x/1" into "hi<img src="u"/>".
			Set<String> set = mUrlMap.keySet();
			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				String key = it.next();
				original = original
						.replace(key, "<img src=\""
								+ mUrlMap.get(key)
								+ "\"/>");
			}
			Bundle bundle = new Bundle();
			bundle.putString("token", Var.user.getToken());
			bundle.putString("topicid", getIntent().getStringExtra("id"));
			bundle.putString("content", original);
			bundle.putString("contenttype", "html");
			// The post goes out as HTML with the topic id from the intent's "id" extra; nothing is
			// sent if that extra was absent beyond a null topicid.
			Core.addDiscussion(this, bundle, new CommonCallback() {
				@Override
				public void callback(Result result) {
					if (result.isOK()) {
						ToastUtils.showMessage(NewDiscussionActivity.this,
								"发帖成功");
						// setResult, hiding the keyboard and finish are posted with runOnUiThread
						// so they run on the main thread whichever thread delivers the callback;
						// the caller receives RESULT_OK only after a successful post.
						NewDiscussionActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								NewDiscussionActivity.this.setResult(Activity.RESULT_OK);
								NewDiscussionActivity.this.hideInput();
								finish();
							}
						});

					} else {
						ToastUtils.showMessage(NewDiscussionActivity.this,
								result.getMsg());
					}
				}
			});

			return true;
		} else {
			// Empty text sends nothing and only shows a message; true still marks the menu event
			// as handled.
			Toast.makeText(this, "帖子内容不能为空!", Toast.LENGTH_SHORT).show();
			return true;
		}
	}

	/**
	 * Opens a system chooser for any openable image; the pick comes back to onActivityResult with
	 * REQUEST_PHOTO.
	 */
	public void photo() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PHOTO);
	}

	/**
	 * Builds the editor token for a picture: its text is the Uri path and an ImageSpan covers all
	 * of it, so the editor shows the bitmap while getText() still yields the path that mUrlMap is
	 * keyed by.
	 */
	private SpannableString getBitmapSpan(Bitmap pic, Uri uri) {

		String path = uri.getPath();
		SpannableString ss = new SpannableString(path);
		ImageSpan span = new ImageSpan(this, pic);
		ss.setSpan(span, 0, path.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/**
	 * Inserts the token at the cursor and moves the cursor past it, e.g. a cursor at 5 and a
	 * 20-character path leave the cursor at 25.
	 */
	private void insertIntoEditText(SpannableString ss) {

		Editable et = mInputText.getText();
		int start = mInputText.getSelectionStart();
		et.insert(start, ss);
		mInputText.setText(et);
		mInputText.setSelection(start + ss.length());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick does nothing.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();

			String imgString = null;
			// For REQUEST_PHOTO the bitmap is re-encoded through saveImage; any other request code
			// reads the file at the Uri path as it is.
			if (REQUEST_PHOTO == requestCode) {
				String filePath = FileUtils.getExternalStorageDirectory() + "/wsgs_image.jpg";
				if (uri != null) {
					try {
						// A Uri is decoded through the content resolver and a decode failure ends
						// handling with no upload; without a Uri the bitmap in the "data" extra is
						// used.
						bitmap = MediaStore.Images.Media.getBitmap(
								this.getContentResolver(), uri);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				} else {
					bitmap = (Bitmap) data.getExtras().get("data");
				}
				// saveImage overwrites one fixed file, wsgs_image.jpg, as a JPEG at quality 30;
				// its bytes are then read back into a buffer sized from file.length() by a single
				// read.
				if (!saveImage(bitmap, filePath)) return;
				try {
					File file = new File(filePath);
					FileInputStream inputFile = new FileInputStream(file);
					byte[] buffer = new byte[(int) file.length()];
					try {
						inputFile.read(buffer);
						inputFile.close();
						imgString = Base64.encodeToString(buffer, Base64.DEFAULT);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				try {
					File file = new File(uri.getPath());
					FileInputStream inputFile = new FileInputStream(file);
					byte[] buffer = new byte[(int) file.length()];
					try {
						inputFile.read(buffer);
						inputFile.close();
						imgString = Base64.encodeToString(buffer, Base64.DEFAULT);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// A file that could not be read uploads nothing.
			if (imgString == null) return;
			imgString = "data:image/jpeg;base64," + imgString;
			// Base64.DEFAULT breaks the output into lines; the newlines
			// are stripped so the data URI is one continuous string.
			if (null != imgString && imgString.contains("\n")) {
				Pattern p = Pattern.compile("\n");
				imgString = p.matcher(imgString).replaceAll("");
			}
			final String finalimgString = imgString;

			// The upload runs from a posted Runnable that first shows a non-cancelable progress
			// dialog, blocking the screen until the callback dismisses it.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					final ProgressDialog dialog = new ProgressDialog(
							NewDiscussionActivity.this);
					dialog.setTitle("上传中");
					dialog.setCancelable(false);
					dialog.show();

					final Bundle bundle = new Bundle();
					// Upload fields: resource type image for biztype article, a timestamp from
					// Utils.timestamp, the data URI and the user token.
					bundle.putString("type", "image");
					bundle.putString("biztype", "article");
					bundle.putString("time", Utils.timestamp());
					bundle.putString("data", finalimgString);
					bundle.putString("token", Var.user.getToken());
					Core.uploadResource(NewDiscussionActivity.this, bundle,
							new CommonCallback() {

								@Override
								public void callback(final Result result) {
									// Dismissed before the outcome is checked, so the dialog
									// closes on failure as well.
									dialog.dismiss();
									if (result.isOK()) {
										ToastUtils.showMessage(
												NewDiscussionActivity.this, "上传成功");
										NewDiscussionActivity.this
												.runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														// The uploaded URL from the result's "url" is stored
														// against the span text before insertion, which lets
														// onOptionsItemSelected later swap that path for an
														// img tag.
														// A pick with no Uri is keyed by the uploaded URL's path.
														SpannableString ss = getBitmapSpan(
																bitmap, uri != null ? uri : Uri.parse(result.getBundle().getString("url")));
														photoUrl = result
																.getBundle()
																.getString(
																		"url");
														mUrlMap.put(
																ss.toString(),
																photoUrl);
														insertIntoEditText(ss);
													}
												});
									} else {
										ToastUtils.showMessage(
												NewDiscussionActivity.this,
												result.getMsg(),
												Toast.LENGTH_SHORT);
									}
								}
							});
				}
			});

		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 30 to spath, creating parent folders and the file if
	 * missing and truncating old content since append is false. Returns true on success and false
	 * after logging any exception; onActivityResult stops on false.
	 */
	public boolean saveImage(Bitmap photo, String spath) {
		try {
			File file = new File(spath);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(spath, false));
			photo.compress(Bitmap.CompressFormat.JPEG, 30, bos);
			bos.flush();
			bos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
