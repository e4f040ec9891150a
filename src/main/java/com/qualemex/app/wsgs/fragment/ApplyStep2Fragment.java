/*
 * Lets the user fill three photo slots and record one video, uploading each as a base64 data URI
 * through Core.uploadResource as soon as it is captured. Tapping a slot starts the image picker,
 * and tapping the video view starts a recorder; onActivityResult reads the returned file, encodes
 * it, then posts the upload. The upload callback stores the returned URL in imageList or videoUrl
 * and updates the slot previews. getBundle later copies those URLs into the host ApplyActivity's
 * mBundle2. The static lastUri links getOutputMediaFileUri to onActivityResult when the camera
 * returns no intent data.
 */
package com.qualemex.app.wsgs.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.activity.ApplyActivity;
import com.qualemex.app.wsgs.activity.MediaRecorderActivity;
import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.utils.FileUtils;
import com.qualemex.app.wsgs.utils.LogUtils;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class ApplyStep2Fragment extends BaseFragment
{
    /**
     * Server URLs of uploaded photos, in upload order. Its size after each add picks the preview
     * slot, and getBundle writes the entries as image0, image1 and so on.
     */
    private ArrayList<String> imageList = new ArrayList<String>();
    /**
     * URL of the uploaded video. It stays null until an upload succeeds, and each later successful
     * video upload replaces it.
     */
    private String videoUrl;

    private TextView mInfo;

    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private ImageView video;

    private ImageView videoPlay;

    /**
     * onActivityResult treats only REQUEST_PHOTO as an image; REQUEST_VIDEO and the 0 used for the
     * in-app recorder both take the video path.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_VIDEO = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // After the first creation BaseFragment returns the cached view, so the lookups and
        // listeners below run only once per fragment instance.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null)
        {
            view = inflater.inflate(R.layout.apply_step2_layout, container, false);
            mInfo = view.findViewById(R.id.apply_title);
            // Var.stageUserInfo must already be set when this view is first built.
            mInfo.setText(getString(R.string.apply_title) + Var.stageUserInfo.getStageName());

            image1 = view.findViewById(R.id.image1);
            image2 = view.findViewById(R.id.image2);
            image3 = view.findViewById(R.id.image3);

            video  = view.findViewById(R.id.video1);
            videoPlay = view.findViewById(R.id.video_play);

            initViews();
        }
        return view;
    }

    private void initViews()
    {
        image1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All three slots open the same picker; the slot that receives the preview depends
                // on imageList's size, not on which slot was tapped.
                photo();
            }
        });
        image2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                photo();
            }
        });
        image3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                photo();
            }
        });

        video.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                recordVideo();
            }
        });
    }

    public void photo()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // The picker returns a content URI in data.getData(), which onActivityResult decodes
        // through the content resolver.
        startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PHOTO);
    }

    public void recordVideo()
    {
        // Samsung devices use the in-app MediaRecorderActivity with request code 0, which
        // onActivityResult handles as a video; if that result carries no intent data, the uri
        // falls back to lastUri.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
        {
            Intent intent = new Intent(getActivity(), MediaRecorderActivity.class);
            startActivityForResult(intent, 0);
        }
        else
        {
            systemMediaRecorder();
        }
    }

    private void systemMediaRecorder()
    {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // getOutputMediaFileUri also stores this URI in lastUri, which onActivityResult uses when
        // the camera returns a null intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFileUri());
        // 0 requests the low-quality setting defined by MediaStore.EXTRA_VIDEO_QUALITY, keeping
        // the file that is later base64-encoded small.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);  //设置拍摄时间为15秒
        startActivityForResult(intent, REQUEST_VIDEO);
    }

    public void getBundle()
    {
        // The cast assumes the host is ApplyActivity; the bundle is cleared so keys from an
        // earlier call cannot survive.
        Bundle temp = ((ApplyActivity) getActivity()).mBundle2;
        temp.clear();
        // With two URLs this writes image0 and image1; an empty list still writes image0 as an
        // empty string, so that key is always present.
        if (imageList != null && !imageList.isEmpty())
        {
            for (int i = 0; i < imageList.size(); i++)
            {
                temp.putString("image" + i, imageList.get(i));
            }
        }
        else
        {
            temp.putString("image0", "");
        }

        // The video key is written only after a successful video upload.
        if (!Utils.isNullOrEmpty(videoUrl))
            temp.putString("video", videoUrl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick or recording does nothing.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (data == null)
            {
                uri = lastUri;
            }
            else
            {
                uri = data.getData();
            }
            System.out.println("uri = " + uri);

            String imgString = null;
            if (REQUEST_PHOTO == requestCode)
            {
                // Every photo overwrites this one temp file, and the upload callback previews from
                // it, so each slot shows the most recent photo.
                String filePath = FileUtils.getExternalStorageDirectory() + "/wsgs_temp.jpg";

                Bitmap bitmap;
                if (uri != null) {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    // With no URI, the bitmap is taken from the intent's "data" extra.
                    bitmap = (Bitmap) data.getExtras().get("data");
                }

                // saveImage re-encodes the picture as JPEG at quality 30; if saving fails, nothing
                // is uploaded. The bitmap is recycled afterwards because only the file is used
                // from here on.
                if (!saveImage(bitmap, filePath)) return;
                bitmap.recycle();

                try {
                    // Read the compressed copy back for upload
                    File file = new File(filePath);
                    FileInputStream inputFile = new FileInputStream(file);
                    // The buffer is sized to the file's length, and the whole file is read in one
                    // call.
                    byte[] buffer = new byte[(int) file.length()];
                    try {
                        inputFile.read(buffer);
                        inputFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Base64.DEFAULT wraps its output with line breaks; these are stripped further
                    // down.
                    imgString = Base64.encodeToString(buffer, Base64.DEFAULT);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Video bytes are read from uri.getPath() as a filesystem path, which matches
                    // the file: URI that getOutputMediaFileUri builds. Any exception leaves
                    // imgString null, so nothing is uploaded.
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
            if (REQUEST_PHOTO == requestCode)
            {
                // The result has the form "data:image/jpeg;base64," followed by the encoded bytes.
                imgString = "data:image/jpeg;base64," + imgString;
            } else {
                imgString = "data:video/mp4;base64," + imgString;
                LogUtils.d("finalimgString", "imgString =" + imgString);
            }

            // Newlines are removed so the data URI is one unbroken string.
            if (imgString != null && imgString.contains("\n"))
            {
                Pattern p = Pattern.compile("\n");
                imgString = p.matcher(imgString).replaceAll("");
            }

            // The anonymous Runnable needs a final copy of the string.
            final String finalimgString = imgString;
            // The Handler is bound to the current thread's looper, so the dialog and the upload
            // start after onActivityResult has returned.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The non-cancelable dialog blocks input until the upload callback dismisses
                    // it.
                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    dialog.setTitle("上传中");
                    dialog.setCancelable(false);
                    dialog.show();

                    LogUtils.d("finalimgString", "finalimgString =" + finalimgString);
                    Bundle params = new Bundle();
                    params.putString("data", finalimgString);
                    // Var.user must hold a logged-in user's token.
                    params.putString("token", Var.user.getToken());
                    // Only REQUEST_PHOTO is sent as "image". Any other code, REQUEST_VIDEO or 0
                    // from the in-app recorder, is sent as "video".
                    if (REQUEST_PHOTO != requestCode) {
                        params.putString("type", "video");
                    } else {
                        params.putString("type", "image");
                    }
                    params.putString("biztype", "apply");

                    // The callback's UI changes are wrapped in runOnUiThread below.
                    Core.uploadResource(getActivity(), params, new CommonCallback() {
                        @Override
                        public void callback(Result result) {
                            dialog.dismiss();
                            if (result.isOK()) {
                                ToastUtils.showMessage(getActivity(), "上传成功");

                                // The server reports the stored resource's address under "url".
                                String srcUrl = result.getBundle().getString("url");
                                if (REQUEST_PHOTO == requestCode) {
                                    // The URL is added before the UI runnable, so the size counts
                                    // this upload. The first photo goes to image1 and reveals
                                    // image2, the second goes to image2 and reveals image3. A
                                    // fourth would be stored but change no slot.
                                    imageList.add(srcUrl);

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (1 == imageList.size()) {
                                                // The preview loads the local temp file rather than
                                                // srcUrl.
                                                ImageLoader.getInstance().displayImage(Uri.fromFile(new File(FileUtils.getExternalStorageDirectory() + "/wsgs_temp.jpg")).toString(), image1, SingerApplication.getNoCacheOptions(0));
                                                // A filled slot is made unclickable so tapping it
                                                // cannot start another pick.
                                                image1.setClickable(false);
                                                image2.setVisibility(View.VISIBLE);
                                            } else if (2 == imageList.size()) {
                                                ImageLoader.getInstance().displayImage(Uri.fromFile(new File(FileUtils.getExternalStorageDirectory() + "/wsgs_temp.jpg")).toString(), image2, SingerApplication.getNoCacheOptions(0));
                                                image2.setClickable(false);
                                                image3.setVisibility(View.VISIBLE);
                                            } else if (3 == imageList.size()) {
                                                ImageLoader.getInstance().displayImage(Uri.fromFile(new File(FileUtils.getExternalStorageDirectory() + "/wsgs_temp.jpg")).toString(), image3, SingerApplication.getNoCacheOptions(0));
                                                image3.setClickable(false);
                                            }
                                        }
                                    });
                                } else {
                                    // A new successful video upload replaces any earlier video
                                    // URL.
                                    videoUrl = srcUrl;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            videoPlay.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            } else {
                                // On failure the server message is shown, and imageList and
                                // videoUrl are left unchanged.
                                ToastUtils.showMessage(getActivity(), result.getMsg());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The field is static, so it is shared by all instances; getOutputMediaFileUri writes it, and
     * onActivityResult reads it when the result intent is null.
     */
    static private Uri lastUri;
    private static Uri getOutputMediaFileUri() {
        File mediaStorageDir = new File(FileUtils.getExternalStorageDirectory());

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name follows VIDEO_yyyyMMdd_HHmmss.mp4, so two recordings started within the same
        // second get the same path.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "VIDEO_" + timeStamp + ".mp4");
        lastUri = Uri.fromFile(mediaFile);
        return lastUri;
    }

    /**
     * Creates any missing parent directories and the file, then overwrites it (append false) with
     * a quality-30 JPEG. Returns false after printing any exception.
     */
    public static boolean saveImage(Bitmap photo, String spath) {
        try {
            File file = new File(spath);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
                    spath, false));
            photo.compress(Bitmap.CompressFormat.JPEG, 30, bos);
            bos.flush();
            bos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
