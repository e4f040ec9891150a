/*
 * Builds its layout in code: a full-screen camera preview with one button on top that toggles
 * recording. The camera is opened in surfaceCreated and released in surfaceDestroyed. mRecorder is
 * non-null only between startRecord and releaseRecorder, and the button uses that to choose
 * between start and stop. Stopping always finishes the screen. The file Uri is returned only when
 * stop succeeded; otherwise the result stays at the default RESULT_CANCELED.
 */
package com.qualemex.app.wsgs.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.qualemex.app.wsgs.utils.FileUtils;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;

import java.io.File;

/**
 * 应用内录像（部分机型不用系统录像）：预览相机，按钮开始/停止，停止后以 RESULT_OK 返回视频文件的
 * file:// Uri（Intent.getData）。
 */
public class MediaRecorderActivity extends BaseActivity implements SurfaceHolder.Callback {
    private SurfaceView mSurfaceView;
    private Button mButton;
    private Camera mCamera;
    private MediaRecorder mRecorder;
    private File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.getHolder().addCallback(this);
        root.addView(mSurfaceView);
        mButton = new Button(this);
        mButton.setText("开始录制");
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecorder == null) {
                    startRecord();
                } else {
                    stopRecord();
                }
            }
        });
        root.addView(mButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Any failure while opening the camera or starting the preview shows a toast and
            // closes the screen.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            ToastUtils.showMessage(this, "无法打开相机");
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    private void startRecord() {
        // Output goes to external storage when it is mounted, otherwise to the phone path. The
        // name uses the seconds timestamp, as in VIDEO_<seconds>.mp4.
        String dir = FileUtils.isSDCardMounted() ? FileUtils.getExternalStorageDirectory()
                : FileUtils.getPhoneFilePath(this);
        mFile = new File(dir, "VIDEO_" + Utils.timestamp() + ".mp4");
        try {
            // The camera must be unlocked before MediaRecorder.setCamera. The setters follow
            // MediaRecorder's required order: sources, output format, file, encoders, preview,
            // then prepare and start. Reordering them throws IllegalStateException.
            mCamera.unlock();
            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mFile.getAbsolutePath());
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
            mRecorder.prepare();
            mRecorder.start();
            mButton.setText("停止录制");
        } catch (Exception e) {
            // releaseRecorder clears mRecorder and relocks the camera, so the next click tries
            // startRecord again.
            ToastUtils.showMessage(this, "录制失败");
            releaseRecorder();
        }
    }

    /**
     * 停止录制；录到了内容则返回 RESULT_OK 和文件 Uri。
     */
    private void stopRecord() {
        boolean ok = true;
        try {
            // stop throws a RuntimeException when no valid data was recorded, for example when it
            // is called right after start. In that case the file is not returned.
            mRecorder.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        releaseRecorder();
        if (ok) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mFile)));
        }
        finish();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
            // Relocking hands the camera back to this activity after MediaRecorder has used it.
            mCamera.lock();
        }
    }

    private void release() {
        // The recorder is released first because it is holding the unlocked camera.
        releaseRecorder();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
