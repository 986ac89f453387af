/*
 * Robolectric tests for the video-review screen. They launch it through the manifest's launcher
 * entry, press its wrapped buttons, and advance the main looper to drive the recording time limit.
 * They then check recorder and camera state, visibility of the record and play areas, and the
 * intents it starts. A custom camera shadow makes the camera unavailable on demand and throws on
 * any preview setup after release, so a lifecycle bug surfaces as an exception. Each test builds
 * one controller and activity through start, and the helpers read from those fields.
 */
package com.tornemex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.tornemex.customer.deliverAll.FoodRatingActivity;
import com.view.MaterialRippleLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Drives the screen as the host starts it, from the manifest's launcher entry, on a phone with a
 * back camera and a QUALITY_HIGH camcorder profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoWithSurfaceVwTest.DeviceCamera.class)
public class VideoWithSurfaceVwTest {

    /** The camera as the platform has it: not opened while another app holds it, unusable once released. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static, so it outlives a single test; setUpPhone clears it before every test.
         */
        static boolean heldElsewhere;

        @Implementation
        protected static Camera open() {
            if (heldElsewhere) {
                // Thrown from open, so the screen sees a failed connection like on a device whose
                // camera is taken.
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        @Implementation
        protected void setPreviewDisplay(SurfaceHolder holder) {
            // Turns use of a released camera into a test failure wherever a surface callback
            // reaches it.
            if (isReleased()) {
                throw new RuntimeException("Camera is being used after Camera.release() was called");
            }
            super.setPreviewDisplay(holder);
        }
    }

    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUpPhone() {
        // Reset here because a test that sets it would otherwise leak camera failure into the next
        // one.
        DeviceCamera.heldElsewhere = false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as the only camera, facing back.
        ShadowCamera.addCameraInfo(0, info);
        // Adds a QUALITY_HIGH MPEG-4/H.264 profile for camera 0.
        // j2_deviceThatCannotRecordStartsNothing clears it to simulate a device that cannot
        // record.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
    }

    private void start(Bundle extras) throws Exception {
        // Resolves the activity the manifest lists as launcher, so the test follows whatever the
        // launcher entry points at.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch.putExtras(extras);
        // setup drives the activity through create, start, resume and visible before any
        // assertion.
        controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        activity = controller.get();
    }

    private Button button(int id) {
        // Each button id names a MaterialRippleLayout whose first child is the Button. A layout
        // that drops the wrapper fails here with a ClassCastException.
        return (Button) ((MaterialRippleLayout) activity.findViewById(id)).getChildView();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private ShadowMediaRecorder recorder() {
        // Reads the activity's private mediaRecorder field by reflection, so renaming that field
        // breaks every recorder assertion.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mediaRecorder"));
    }

    /** Presses record and returns the recorder that it started. */
    private ShadowMediaRecorder record() {
        button(R.id.mybutton).performClick();
        // Read after the click so the shadow is of the recorder that this press set up.
        return recorder();
    }

    /** The chronometer ticks once a second: still recording a second before the limit, stopped a second after it. */
    private void assertStopsInSecond(ShadowMediaRecorder recording, int limit) {
        // The check brackets the stop time: with a limit of 30, the recorder must still run after
        // 29 seconds and be released after 31.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(limit - 1));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
    }

    private Intent nextStarted() {
        // Pops the next intent the activity started, or null when it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void j1_opensTheRecordingScreen() throws Exception {
        start(new Bundle());
        assertTrue(activity instanceof VideoWithSurfaceVw);
        FrameLayout preview = activity.findViewById(R.id.videoview);
        // The preview frame must hold the camera SurfaceView as its first child.
        assertTrue(preview.getChildAt(0) instanceof SurfaceView);
        assertEquals("Start Recording", button(R.id.mybutton).getText().toString());
        assertEquals("Play", button(R.id.btnPlay).getText().toString());
        assertEquals("Save", button(R.id.btnSave).getText().toString());
        assertEquals("Cancel", button(R.id.btnCancel).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.rlVideoRecordArea));
        assertEquals(View.GONE, visibility(R.id.rlVideoPlayArea));
    }

    @Test
    public void j1_cameraHeldElsewhereClosesTheScreen() throws Exception {
        DeviceCamera.heldElsewhere = true;
        start(new Bundle());
        // A camera that cannot be opened at launch shows this toast and finishes the screen.
        assertEquals("Fail to get Camera", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j2_recordsAndStops() throws Exception {
        start(new Bundle());
        ShadowMediaRecorder recording = record();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        // The camera must stay open while recording.
        assertFalse(shadowOf(recording.getCamera()).isReleased());
        // Expects a timestamped .mp4 directly under /sdcard/, with underscores instead of colons
        // in the time.
        assertTrue(recording.getOutputPath(),
                recording.getOutputPath().matches("/sdcard/\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d\\.mp4"));
        assertEquals(View.VISIBLE, visibility(R.id.chronometer));
        assertEquals("Stop Recording", button(R.id.mybutton).getText().toString());

        // A second press on the same button stops and releases the recorder, then swaps the record
        // area for the play area.
        button(R.id.mybutton).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertEquals("Start Recording", button(R.id.mybutton).getText().toString());
        assertEquals(View.GONE, visibility(R.id.rlVideoRecordArea));
        assertEquals(View.VISIBLE, visibility(R.id.rlVideoPlayArea));
    }

    @Test
    public void j2_deviceThatCannotRecordStartsNothing() throws Exception {
        // Without a QUALITY_HIGH profile, pressing record must leave the recorder idle and keep
        // the screen open in record mode.
        ShadowCamcorderProfile.reset();
        start(new Bundle());
        button(R.id.mybutton).performClick();
        assertTrue(recorder().getState() != ShadowMediaRecorder.STATE_RECORDING);
        assertEquals("Start Recording", button(R.id.mybutton).getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, visibility(R.id.rlVideoRecordArea));
        // Pausing afterwards must not throw on the half-prepared recorder.
        controller.pause();
    }

    @Test
    public void j2_cameraHeldElsewhereStartsNothingAndLeaves() throws Exception {
        start(new Bundle());
        // Set after launch, so only the camera access that the record press makes can fail.
        DeviceCamera.heldElsewhere = true;
        button(R.id.mybutton).performClick();
        assertEquals("Start Recording", button(R.id.mybutton).getText().toString());
        // Pausing afterwards must not throw.
        controller.pause();
    }

    @Test
    public void j3_stopsByItselfAtTheDefaultMaximum() throws Exception {
        start(new Bundle());
        // With nothing stored, the limit is 30 seconds; reaching it stops recording, restores the
        // button and explains the stop in a dialog.
        assertStopsInSecond(record(), 30);
        assertEquals("Start Recording", button(R.id.mybutton).getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Video Recording Stopped", shadowOf(dialog).getTitle().toString());
        assertEquals("The maximum length for this video has been reached.", shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, visibility(R.id.rlVideoPlayArea));
    }

    @Test
    public void j3_storedMaximumWins() throws Exception {
        // Stored before launch, so the screen reads 5 seconds under this key in place of the
        // 30-second default.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_REVIEW_VIDEO_TIME_IN_SECONDS", "5").commit();
        start(new Bundle());
        assertStopsInSecond(record(), 5);
    }

    @Test
    public void j4_playsAndPausesTheClip() throws Exception {
        start(new Bundle());
        String path = record().getOutputPath();
        // Stops recording so the play area and the clip are available.
        button(R.id.mybutton).performClick();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.splash_animated));

        button(R.id.btnPlay).performClick();
        // Play loads the file the recorder wrote and starts it; the same button then toggles to
        // pause.
        assertEquals(path, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("Pause", button(R.id.btnPlay).getText().toString());

        button(R.id.btnPlay).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals("Play", button(R.id.btnPlay).getText().toString());
    }

    @Test
    public void j5_saveHandsTheClipToTheRatingScreen() throws Exception {
        // Every extra set here must come back unchanged on the rating intent.
        Bundle extras = new Bundle();
        extras.putString("iOrderId", "17");
        extras.putString("vOrderNo", "A-100");
        extras.putString("driverName", "Ana");
        extras.putString("vCompany", "Grill");
        extras.putBoolean("isFromTracking", false);
        extras.putFloat("rating", 4f);
        extras.putFloat("ratingDriver", 5f);
        extras.putString("message", "tasty");
        extras.putString("messageDriver", "fast");
        start(extras);
        String path = record().getOutputPath();
        button(R.id.mybutton).performClick();
        button(R.id.btnSave).performClick();

        Intent rating = nextStarted();
        assertEquals(FoodRatingActivity.class.getName(), rating.getComponent().getClassName());
        Bundle got = rating.getExtras();
        for (String key : new String[]{"iOrderId", "vOrderNo", "driverName", "vCompany", "message", "messageDriver"}) {
            assertEquals(key, extras.getString(key), got.getString(key));
        }
        assertFalse(got.getBoolean("isFromTracking", true));
        assertEquals(4f, got.getFloat("rating"), 0f);
        assertEquals(5f, got.getFloat("ratingDriver"), 0f);
        // Save adds filePath, and fileName is filePath minus the eight-character "/sdcard/"
        // prefix. It also sets isVideoSaved and closes the screen.
        assertEquals(path, got.getString("filePath"));
        assertEquals(path.substring("/sdcard/".length()), got.getString("fileName"));
        assertTrue(got.getBoolean("isVideoSaved"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j6_cancelDiscardsTheClip() throws Exception {
        start(new Bundle());
        record();
        button(R.id.mybutton).performClick();
        // Cancel discards the clip and returns to the record area.
        button(R.id.btnCancel).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.rlVideoRecordArea));
        assertEquals(View.GONE, visibility(R.id.rlVideoPlayArea));

        // After a cancel, back starts nothing and only finishes, unlike the cases in j7.
        activity.onBackPressed();
        assertNull(nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j7_backOpensTheRatingScreenWithTheClip() throws Exception {
        start(new Bundle());
        String path = record().getOutputPath();
        button(R.id.mybutton).performClick();
        // Back after a finished recording behaves like save and hands the clip's path to the
        // rating screen.
        activity.onBackPressed();
        Intent rating = nextStarted();
        assertEquals(FoodRatingActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(path, rating.getStringExtra("filePath"));
    }

    @Test
    public void j7_backWithoutAClipSavesNoVideo() throws Exception {
        start(new Bundle());
        activity.onBackPressed();
        Intent rating = nextStarted();
        // Back with no clip still opens the rating screen, with an empty path and isVideoSaved
        // false.
        assertEquals("", rating.getStringExtra("filePath"));
        assertFalse(rating.getBooleanExtra("isVideoSaved", true));
    }

    @Test
    public void j7_backFromTrackingRestartsTheApp() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("isFromTracking", true);
        start(extras);
        activity.onBackPressed();
        // With isFromTracking true, back relaunches the launcher entry on a cleared task, as
        // GeneralFunctions.restartApp does.
        Intent restart = nextStarted();
        assertEquals(VideoWithSurfaceVw.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks out other flags so only NEW_TASK and CLEAR_TASK are compared.
        assertEquals(cleared, restart.getFlags() & cleared);
    }

    @Test
    public void j8_leavesTwiceAfterARecording() throws Exception {
        start(new Bundle());
        ShadowMediaRecorder recording = record();
        button(R.id.mybutton).performClick();
        // A second pause after resume must not fail on a recorder and camera that are already
        // released.
        controller.pause().resume().pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertTrue(shadowOf(recording.getCamera()).isReleased());
    }

    @Test
    public void j8_leavesWhileRecordingAndComesBack() throws Exception {
        start(new Bundle());
        ShadowMediaRecorder recording = record();
        // Leaving mid-recording stops and releases the recorder. On return, the screen shows the
        // play area with the button reset.
        controller.pause().resume();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertEquals("Start Recording", button(R.id.mybutton).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.rlVideoPlayArea));
        // Runs past the 30-second default so a leftover chronometer tick after the stop would
        // surface here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        SurfaceView preview = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.videoview)).getChildAt(0);
        // Replays surface creation on the preview. The test passes only if no callback sets a
        // preview display on the released camera, which DeviceCamera turns into an exception.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }
}
