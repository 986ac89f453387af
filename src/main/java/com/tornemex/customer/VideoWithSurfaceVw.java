/*
 * Shows a camera preview, records one video clip to a timestamped mp4 file, lets the user play it
 * back, then forwards it with the incoming rating extras to FoodRatingActivity. onCreate opens the
 * camera and attaches MyCameraSurfaceView, which runs the preview. The record button calls
 * toggleRecording. To start, it releases the preview camera, and prepareMediaRecorder opens a
 * fresh instance and sets videoPath. A stop comes from the button, the chronometer limit or
 * onPause; it releases the recorder and switches to the play area. The camera, mediaRecorder,
 * isRecording and videoPath fields are shared by all these paths, and Save or back hands videoPath
 * on to the rating screen.
 */
package com.tornemex.customer;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.tornemex.customer.deliverAll.FoodRatingActivity;
import com.general.files.GeneralFunctions;
import com.general.files.MyApp;
import com.general.files.StartActProcess;
import com.view.MButton;
import com.view.MaterialRippleLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class VideoWithSurfaceVw extends Activity {

    SurfaceView previewSurface;
    SurfaceHolder playerSurfaceHolder;
    MediaPlayer mediaPlayer;
    VideoView videoPlayer;
    RelativeLayout recordArea, playArea;

    private Camera camera;
    private MyCameraSurfaceView cameraSurfaceView;
    private MediaRecorder mediaRecorder;
    GeneralFunctions generalFunctions;

    MButton recordButton, playButton, saveButton, cancelButton;
    int pendingCount, retryCount, errorCount;
    SurfaceHolder previewHolder;
    boolean isRecording;
    private Chronometer chronometer;
    /**
     * The default of 30 is replaced in onCreate by the stored review-video length, so the
     * chronometer limit comes from settings.
     */
    private int maxRecordSeconds = 30;
    /**
     * isDiscardPending is set by Cancel and cleared by Save, and only onBackPressed reads it to
     * decide whether to drop the clip or forward it.
     */
    boolean isPlaying = false, isDiscardPending = false;
    /**
     * videoPath stays empty until prepareMediaRecorder builds a path, so an empty value means no
     * recording was ever prepared.
     */
    String videoPath = "", videoFileName = "";

    // Start/stop recording without the chronometer
    View.OnClickListener recordClickListener = view -> {
        try {
            if (this.isRecording) {
                mediaRecorder.stop();
                releaseRecorder();
                this.recordButton.setText(generalFunctions.retrieveLangLBl("Start Recording", "LBL_START_VIDEO_RECORDING_TXT"));
                this.isRecording = false;
                if (videoPath.isEmpty()) {
                    Toast.makeText(VideoWithSurfaceVw.this, "Video not available", Toast.LENGTH_LONG).show();
                } else {
                    showPreview();
                }
            } else {
                releaseCamera();
                if (!prepareMediaRecorder()) {
                    Toast.makeText(VideoWithSurfaceVw.this, "Fail in prepareMediaRecorder()!\n - Ended -",
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                mediaRecorder.start();
                this.isRecording = true;
                this.recordButton.setText(generalFunctions.retrieveLangLBl("Stop Recording", "LBL_STOP_VIDEO_RECORDING_TXT"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isRecording = false;
        setContentView(R.layout.activity_video_with_surface_vw);
        this.generalFunctions = MyApp.getInstance().getGeneralFun(this);

        // A stored value that is not a number makes parseInt throw here, before any camera is
        // opened.
        maxRecordSeconds = Integer.parseInt(generalFunctions.retrieveValue("USER_REVIEW_VIDEO_TIME_IN_SECONDS"));

        camera = openCamera();
        if (camera == null) {
            Toast.makeText(this, "Fail to get Camera", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Rotating the preview by 90 degrees suits a portrait screen; prepareMediaRecorder repeats
        // this on its own camera and adds a matching orientation hint for the file.
        camera.setDisplayOrientation(90);
        // The surface view keeps this camera instance and starts its preview only once its surface
        // has been created.
        cameraSurfaceView = new MyCameraSurfaceView(this, camera);
        FrameLayout frameLayout = findViewById(R.id.videoview);
        frameLayout.addView(cameraSurfaceView);
        chronometer = findViewById(R.id.chronometer);

        // Each of the four buttons is the child of a ripple wrapper and is reached through
        // getChildView and a cast to MButton.
        recordButton = (MButton) ((MaterialRippleLayout) findViewById(R.id.mybutton)).getChildView();
        this.recordButton.setText(generalFunctions.retrieveLangLBl("Start Recording", "LBL_START_VIDEO_RECORDING_TXT"));
        this.recordButton.setOnClickListener(view -> toggleRecording());
        this.recordArea = findViewById(R.id.rlVideoRecordArea);
        this.playArea = findViewById(R.id.rlVideoPlayArea);

        playButton = (MButton) ((MaterialRippleLayout) findViewById(R.id.btnPlay)).getChildView();
        this.playButton.setText(generalFunctions.retrieveLangLBl("Play", "LBL_PLAY_TXT"));
        // isPlaying only tracks which label the button shows; it is not reset when playback
        // reaches the end.
        this.playButton.setOnClickListener(view -> {
            if (isPlaying) {
                videoPlayer.pause();
                isPlaying = false;
                playButton.setText(generalFunctions.retrieveLangLBl("Play", "LBL_PLAY_TXT"));
            } else {
                playVideo();
                isPlaying = true;
                playButton.setText(generalFunctions.retrieveLangLBl("Pause", "LBL_PAUSE_TXT"));
            }
        });

        saveButton = (MButton) ((MaterialRippleLayout) findViewById(R.id.btnSave)).getChildView();
        this.saveButton.setText(generalFunctions.retrieveLangLBl("Save", "LBL_Save"));
        this.saveButton.setOnClickListener(view -> {
            navigateToFoodRatting();
            isDiscardPending = false;
        });

        cancelButton = (MButton) ((MaterialRippleLayout) findViewById(R.id.btnCancel)).getChildView();
        this.cancelButton.setText(generalFunctions.retrieveLangLBl("Cancel", "LBL_CANCEL_TXT"));
        this.cancelButton.setOnClickListener(view -> {
            // Cancel only swaps the visible areas; the file and videoPath stay until a new
            // recording replaces them or back is pressed.
            recordArea.setVisibility(View.VISIBLE);
            playArea.setVisibility(View.GONE);
            isDiscardPending = true;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording under way is stopped as the record button stops it, so the clip is kept.
        if (isRecording) {
            toggleRecording();
        }
        // After toggleRecording has run, mediaRecorder is already null, so releaseRecorder does
        // nothing and only releaseCamera frees the instance still held.
        releaseRecorder();
        releaseCamera();
    }

    public void toggleRecording() {
        try {
            if (this.isRecording) {
                // stop must come before releaseRecorder, because reset and release discard the
                // recorder, and lock then hands the camera back.
                mediaRecorder.stop();
                releaseRecorder();
                chronometer.stop();
                chronometer.setVisibility(View.INVISIBLE);
                this.recordButton.setText(generalFunctions.retrieveLangLBl("Start Recording", "LBL_START_VIDEO_RECORDING_TXT"));
                this.isRecording = false;
                // Any successful prepare sets videoPath, so the toast shows only if no path was
                // ever built.
                if (videoPath.isEmpty()) {
                    Toast.makeText(this, "Video not available", Toast.LENGTH_LONG).show();
                } else {
                    showPreview();
                }
            } else {
                // The preview camera is released first because prepareMediaRecorder opens its own
                // instance, and Camera.open fails while another instance is held.
                releaseCamera();
                if (!prepareMediaRecorder()) {
                    Toast.makeText(VideoWithSurfaceVw.this, "Fail in prepareMediaRecorder()!\n - Ended -",
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                mediaRecorder.start();
                // Setting the base to the current elapsedRealtime makes the display start at zero,
                // and the tick listener measures from the same base.
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.setVisibility(View.VISIBLE);
                chronometer.setOnChronometerTickListener(value -> {
                    // Ticks arrive about once a second. With maxRecordSeconds at 30, an elapsed
                    // time of 30400 ms converts to 30 seconds, which meets the limit and stops
                    // recording.
                    long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                    // Stop automatically once the configured maximum length is reached
                    if (TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) >= maxRecordSeconds) {
                        // This path repeats the manual stop, but the chronometer stays visible and
                        // a dialog explains why recording ended.
                        mediaRecorder.stop();
                        releaseRecorder();
                        chronometer.stop();
                        this.recordButton.setText(generalFunctions.retrieveLangLBl("Start Recording", "LBL_START_VIDEO_RECORDING_TXT"));
                        // Clearing isRecording here keeps a later onPause or button press from
                        // calling stop on the released recorder.
                        this.isRecording = false;
                        generalFunctions.showGeneralMessage(generalFunctions.retrieveLangLBl("Video Recording Stopped", "LBL_VIDEO_RECORDING_STOP_TXT"), generalFunctions.retrieveLangLBl("The maximum length for this video has been reached.", "LBL_VIDEO_TIME_MESSAGE_TXT"));
                        if (videoPath.isEmpty()) {
                            Toast.makeText(this, "Video not available", Toast.LENGTH_LONG).show();
                        } else {
                            showPreview();
                        }
                    }
                });
                chronometer.start();
                this.isRecording = true;
                this.recordButton.setText(generalFunctions.retrieveLangLBl("Stop Recording", "LBL_STOP_VIDEO_RECORDING_TXT"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playVideo() {
        videoPlayer = findViewById(R.id.splash_animated);
        videoPlayer.setVideoURI(Uri.parse(videoPath));
        videoPlayer.setOnPreparedListener(mediaPlayer -> {
            // For a 1080x1920 video (ratio 0.5625) in a 1080x1500 view (ratio 0.72), scale is
            // 0.78125. Since that is below 1, scaleY becomes 1.28, stretching the view vertically
            // so the video fills it and the overflow is cropped.
            float videoRatio = (float) mediaPlayer.getVideoWidth() /
                    (float) mediaPlayer.getVideoHeight();
            float viewRatio = (float) videoPlayer.getWidth() /
                    (float) videoPlayer.getHeight();
            float scale = videoRatio / viewRatio;

            if (scale >= 1f) {
                videoPlayer.setScaleX(scale);
            } else {
                videoPlayer.setScaleY(1f / scale);
            }
        });
        // VideoView accepts start before preparation finishes and begins playback once it is
        // prepared.
        videoPlayer.start();
    }

    public void showPreview() {
        recordArea.setVisibility(View.GONE);
        playArea.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the rating extras from the incoming intent through to the rating screen and adds the
     * recorded file. isVideoSaved tells whether a file was recorded.
     */
    public void navigateToFoodRatting() {
        Bundle bn = new Bundle();
        // Missing string extras are passed on as null; the float ratings default to 0 and
        // isFromTracking defaults to false.
        bn.putString("iOrderId", getIntent().getStringExtra("iOrderId"));
        bn.putString("vOrderNo", getIntent().getStringExtra("vOrderNo"));
        bn.putString("driverName", getIntent().getStringExtra("driverName"));
        bn.putString("vCompany", getIntent().getStringExtra("vCompany"));
        bn.putString("filePath", videoPath);
        bn.putString("fileName", videoFileName);
        bn.putBoolean("isVideoSaved", !videoPath.isEmpty());
        bn.putBoolean("isFromTracking", getIntent().getBooleanExtra("isFromTracking", false));
        bn.putFloat("rating", getIntent().getFloatExtra("rating", 0));
        bn.putFloat("ratingDriver", getIntent().getFloatExtra("ratingDriver", 0));
        bn.putString("message", getIntent().getStringExtra("message"));
        bn.putString("messageDriver", getIntent().getStringExtra("messageDriver"));
        // Finishing right after the launch removes this screen from the back stack, so back from
        // the rating screen does not return here.
        new StartActProcess(VideoWithSurfaceVw.this).startActWithData(FoodRatingActivity.class, bn);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, but the checks below still run in this call.
        super.onBackPressed();

        // A launch from tracking restarts the app rather than opening the rating screen.
        if (this.getIntent().getBooleanExtra("isFromTracking", false) == true) {
            MyApp.getInstance().getGeneralFun(VideoWithSurfaceVw.this).restartApp();
        } else {
            // After Cancel, back drops the clip path; otherwise back forwards the clip just as
            // Save does.
            if (isDiscardPending) {
                videoPath = "";
                videoFileName = "";
            } else {
                navigateToFoodRatting();
            }
        }
    }

    private Camera openCamera() {
        Camera c = null;
        try {
            // Camera.open with no argument selects the first back-facing camera; any exception,
            // such as the camera being held elsewhere, leaves c as null.
            c = Camera.open();
        } catch (Exception e) {
            // Camera not available
        }
        return c;
    }

    private boolean prepareMediaRecorder() {
        // A new camera instance is opened for recording and replaces the activity's camera field.
        camera = openCamera();
        mediaRecorder = new MediaRecorder();
        camera.setDisplayOrientation(90);
        mediaRecorder.setOrientationHint(90);
        // The camera must be unlocked before setCamera so that MediaRecorder can take it over.
        camera.unlock();
        mediaRecorder.setCamera(camera);

        // MediaRecorder needs sources set before the profile, the profile before the output file,
        // and prepare last; reordering these calls throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // The QUALITY_HIGH profile sets the output format, encoders, frame size and bitrates in a
        // single call.
        mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));

        String timestamp = createTimestamp();
        // Names have second precision, so two recordings started within the same second would
        // share one file.
        mediaRecorder.setOutputFile("/sdcard/" + timestamp + ".mp4");
        videoPath = "/sdcard/" + timestamp + ".mp4";
        videoFileName = timestamp + ".mp4";
        // Recording previews on the same surface view, so the picture stays on screen while the
        // file is written.
        mediaRecorder.setPreviewDisplay(cameraSurfaceView.getHolder().getSurface());
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            // Both failure kinds release the recorder and report false to the caller.
            releaseRecorder();
            return false;
        } catch (IOException e) {
            releaseRecorder();
            return false;
        }
        return true;
    }

    private void releaseCamera() {
        if (camera != null) {
            // release the camera for other applications
            camera.release();
            camera = null;
        }
    }

    /**
     * reset before release returns the recorder to idle first. mediaRecorder is cleared, so a
     * second call does nothing. lock gives the camera back to this activity.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null) {
                camera.lock();
            }
        }
    }

    private void showElapsedTime() {
        long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
        Toast.makeText(this, "Elapsed milliseconds: " + TimeUnit.MILLISECONDS.toSeconds(elapsedMillis),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * A surface view that starts the camera preview once its surface exists and restarts it on the
     * same holder whenever the surface changes size or format.
     */
    public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

        /**
         * This reference is separate from the activity's camera field and is fixed at
         * construction.
         */
        private Camera camera;
        private SurfaceHolder holder;

        public MyCameraSurfaceView(Context context, Camera camera) {
            super(context);
            this.camera = camera;
            holder = getHolder();
            holder.addCallback(this);
            // SURFACE_TYPE_PUSH_BUFFERS was required for camera previews on older Android
            // versions; newer versions set the type automatically and ignore this call.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Any failure is swallowed, which leaves the surface blank without an error.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Without a surface there is no preview to restart.
            if (this.holder.getSurface() == null) {
                return;
            }

            // Restart the preview on the changed surface
            try {
                // stopPreview may throw when no preview is running, so its failure is ignored
                // before restarting.
                camera.stopPreview();
            } catch (Exception e) {
            }

            try {
                camera.setPreviewDisplay(this.holder);
                camera.startPreview();
            } catch (Exception e) {
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    private String createTimestamp() {
        // The time part uses underscores, and the resulting string serves as both the file path
        // stem and videoFileName.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
        return sdfDate.format(new Date());
    }
}
