/*
 * Tests the in-app camera recorder and its fallback to another camera app. Two Robolectric shadows
 * make the camera and recorder behave as on a device: Camera.open fails for ids that were never
 * registered, and the recorder remembers the instance that last started and whether it was
 * stopped, so tests can reach the recorder the activity made for itself. Each camera test
 * registers a single camera with deviceCamera before launching. With no camera registered, the
 * activity hands over to whatever app answers ACTION_VIDEO_CAPTURE, and the recording that app
 * returns through the media store ends up in the cutter.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.mivoro.revertvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordTest.DeviceCamera.class, RecordTest.DeviceRecorder.class})
public class RecordTest {

    /** As on a device, a camera that isn't there can't be opened. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The camera from the last successful open, read by the orientation test.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int id) {
            // The camera count comes from the infos added through addCameraInfo, so with none
            // registered every id throws, as on a device with no camera.
            if (id < 0 || id >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Delegates to Robolectric's own open and keeps the result.
            return opened = ShadowCamera.open(id);
        }
    }

    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static, because the activity creates the recorder itself; it is cleared before each test
         * so that a recorder from an earlier test is not mistaken for a new one.
         */
        static DeviceRecorder recording;
        boolean stopped;

        @Implementation
        protected void start() {
            // The superclass start runs first, so the state already reads recording by the time
            // the instance is published.
            super.start();
            recording = this;
        }

        @Implementation
        protected void stop() {
            super.stop();
            stopped = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantCamera() {
        DeviceRecorder.recording = null;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private static Intent cameraOpened(start_activity home) {
        home.findViewById(R.id.button_camera).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        // The camera button does not record by itself; it starts CameraActivity, and the intent is
        // returned so the test can build that activity from it and later feed a result back for
        // it.
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    /** A device with one camera of this facing and sensor angle, which records 1080p when it's the back one. */
    private static void deviceCamera(int facing, int orientation) {
        // Registered as id 0, the only camera the activity can open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(0, info);
        // Only the back camera gets a 1080p profile; a front camera is left without one.
        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                    0, CamcorderProfile.QUALITY_1080P, 2, 2, 17000000, 30, 1920, 1080, 3, 96000, 48000, 2));
        }
    }

    @Test
    public void secondCaptureTapOpensCutterWithTheRecording() throws Exception {
        deviceCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        start_activity home = HomeTest.launch();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraOpened(home)).setup().get();
        View capture = camera.findViewById(R.id.button_capture);

        // The first tap starts recording.
        capture.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, DeviceRecorder.recording.getState());
        // Just over a second of main-looper time lets the duration label move past its zero text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        TextView timer = camera.findViewById(R.id.text_duration);
        assertTrue(timer.isShown());
        assertNotEquals("00:00.0", timer.getText().toString());
        // A clip is made at the path the recorder was told to write, so the size and duration
        // extras the cutter receives come from an actual file; the second tap then ends recording.
        File clip = Host.deviceClip(new File(DeviceRecorder.recording.getOutputPath()), 3);
        capture.performClick();

        // The camera screen finishes itself and starts the cutter with the recording's path, a
        // size ending in KB and a duration in mm:ss form.
        assertTrue(camera.isFinishing());
        Intent cut = shadowOf(camera).getNextStartedActivity();
        assertEquals(VideoCutActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(clip.getPath(), cut.getStringExtra("videofilename"));
        assertTrue(cut.getStringExtra("videosize").endsWith("KB"));
        assertTrue(cut.getStringExtra("videoduration").startsWith("00:03"));
    }

    @Test
    public void leavingTheScreenStopsTheRecordingAndOnReturnTheCameraRecordsAgain() throws Exception {
        deviceCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        screen.get().findViewById(R.id.button_capture).performClick();
        // Kept so the test can tell the first recorder from the one made after returning.
        DeviceRecorder first = DeviceRecorder.recording;

        // Leaving the screen must stop the running recorder.
        screen.pause().stop();
        assertTrue(first.stopped);
        screen.restart().start().resume();
        // Work posted during the return runs before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.button_capture).performClick();

        // A fresh recorder is made rather than the stopped one being started again.
        assertNotEquals(first, DeviceRecorder.recording);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, DeviceRecorder.recording.getState());
    }

    @Test
    public void aFrontCamerasMirroredPreviewIsTurnedTheOtherWay() {
        // A front sensor at 270 degrees must give a preview orientation of 90, turned the other
        // way from the sensor angle.
        deviceCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Robolectric.buildActivity(CameraActivity.class).setup();
        assertEquals(90, shadowOf(DeviceCamera.opened).getDisplayOrientation());
    }

    @Test
    public void withoutCameraTheCameraAppsRecordingOpensCutter() throws Exception {
        // No camera info is registered here, so opening a camera fails and the activity falls
        // back; this resolve info gives the capture intent an app to go to.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), cameraApp);
        File clip = Host.deviceClip(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_1.mp4"), 3);
        // The clip is registered with the media store helper, so the Uri that the camera app
        // answers with can be resolved back to the file path the cutter must receive.
        Uri row = MediaStoreHost.install().add(clip, 3000, "320x240");
        start_activity home = HomeTest.launch();
        Intent open = cameraOpened(home);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        // Without a camera, CameraActivity finishes at once with result code 123, and that result
        // is handed back to the home screen by hand, which answers by starting the capture intent.
        assertTrue(camera.isFinishing());
        assertEquals(123, shadowOf(camera).getResultCode());
        shadowOf(home).receiveResult(open, 123, null);
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // a camera app that answers OK without a Uri, or without data, opens nothing
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent());
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        assertNull(shadowOf(home).getNextStartedActivity());
        // Only an OK result whose data carries the media store Uri leads to the cutter, which then
        // receives the clip's absolute path.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(row));

        Intent cut = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoCutActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), cut.getStringExtra("videofilename"));
    }
}
