/*
 * Drives the video cutter screen through Robolectric against a real 4-second clip and checks that
 * each control shows its effect. setUp resets the cutter's static state and registers a fresh
 * clip. openCutter launches the screen with the extras the cutter reads and waits for the player
 * to learn the clip's length. drag feeds a touch gesture to the range slider. The first test walks
 * the trim range, speed bar, rotation, flip, resolution, reverse-audio box and full-screen button,
 * and the second checks the speed bar's mapping both ways, including restoring it from a saved
 * transcode state.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.videocut.CutProgressStore;
import app.videocut.MediaInfo;
import com.mivoro.revertvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CutterSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File clip;

    @Before
    public void setUp() throws Exception {
        // The cutter's static fields are cleared first, so a range, step or duration left by an
        // earlier test cannot leak into this one.
        Host.processEnded();
        // ffmpeg writes a 4-second clip at 10 frames a second, and its duration and size are
        // taught to the shadow player and metadata retriever.
        clip = Host.deviceClip(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 4);
    }

    /**
     * tryRecovery goes in as the "tryrecovery" extra; the second test passes true so the cutter
     * resumes from a stored state.
     */
    private VideoCutActivity openCutter(boolean tryRecovery) throws Exception {
        Intent intent = new Intent(context, VideoCutActivity.class)
                .putExtra("videofilename", clip.getPath())
                .putExtra("videoresolution", "320x240")
                .putExtra("videosize", "20.0KB")
                .putExtra("videoduration", "00:04")
                .putExtra("tryrecovery", tryRecovery);
        VideoCutActivity cutter = Robolectric.buildActivity(VideoCutActivity.class, intent).setup().get();
        FastVideoView player = cutter.findViewById(R.id.cv_fastvideo);
        // The player reports a duration only after its shadow has loaded the registered media
        // info, so the main looper runs until then, for up to 10 seconds.
        Host.idleUntil(() -> player.getDuration() > 0, 10000);
        return cutter;
    }

    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Each pair is an action and which x to use, 0 for fromX and 1 for toX, so the gesture
        // goes down at fromX, then moves and lifts at toX, all at mid-height with one timestamp.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            MotionEvent event = MotionEvent.obtain(t, t, step[0], step[1] == 0 ? fromX : toX, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs what the gesture posted to the main looper, so seeks and label updates are done
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String text(VideoCutActivity cutter, int id) {
        return ((TextView) cutter.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsOnTheCutterTakeEffect() throws Exception {
        VideoCutActivity cutter = openCutter(false);
        FastVideoView player = cutter.findViewById(R.id.cv_fastvideo);
        View slider = cutter.findViewById(R.id.range_slider);
        int width = slider.getWidth();
        long duration = player.getDuration();
        MediaInfo format = new MediaInfo();

        // Dragging the left thumb from the start to a quarter of the width seeks the player there:
        // for a 4000 ms clip, to 1000 ms.
        drag(slider, 0, width * 0.25f);
        assertEquals(duration / 4, player.getCurrentPosition());
        // The right thumb starts at the full width; moved to three quarters it seeks to 3000 ms
        // for a 4000 ms clip, leaving a 2000 ms cut.
        drag(slider, width, width * 0.75f);
        assertEquals(duration * 3 / 4, player.getCurrentPosition());
        assertEquals(format.formatDuration(duration / 4), text(cutter, R.id.avc_cut_start_time));
        assertEquals(format.formatDuration(duration * 3 / 4 - duration / 4), text(cutter, R.id.avc_cut_duration));
        assertEquals(format.formatDuration(duration * 3 / 4), text(cutter, R.id.avc_cut_end_time));

        SeekBar speed = cutter.findViewById(R.id.seek_bar);
        // The bar's ends and one middle point: 0 gives 0.20, 5100 gives 1.00 and 10000 gives
        // 10.00.
        speed.setProgress(0);
        assertEquals("0.20", text(cutter, R.id.tv_speed));
        speed.setProgress(5100);
        assertEquals("1.00", text(cutter, R.id.tv_speed));
        speed.setProgress(10000);
        assertEquals("10.00", text(cutter, R.id.tv_speed));

        View rotate = cutter.findViewById(R.id.btn_inc_rot);
        // Each click adds 90 degrees and wraps after 270, so from 0 the label runs 90, 180, 270, 0
        // and back to 90.
        for (String degrees : new String[]{"90°", "180°", "270°", "0°", "90°"}) {
            rotate.performClick();
            assertEquals(degrees, text(cutter, R.id.tv_rotation));
        }

        Spinner flip = cutter.findViewById(R.id.spinner_flip);
        flip.setSelection(2);
        assertEquals("Horizontal", flip.getSelectedItem());
        Spinner resolution = cutter.findViewById(R.id.spinner_resolution);
        assertEquals("720P", resolution.getSelectedItem());
        resolution.setSelection(0);
        assertEquals("240P", resolution.getSelectedItem());
        CheckBox reverseAudio = cutter.findViewById(R.id.chk_rev_audio);
        // The reverse-audio box starts checked, so one click clears it.
        reverseAudio.performClick();
        assertFalse(reverseAudio.isChecked());

        cutter.findViewById(R.id.avc_fullscreen).performClick();
        // Full screen is started for a result, with the same file in "videofilename".
        ShadowActivity.IntentForResult fullScreen = shadowOf(cutter).getNextStartedActivityForResult();
        assertEquals(VideoPlayerActivity.class.getName(), fullScreen.intent.getComponent().getClassName());
        assertEquals(clip.getPath(), fullScreen.intent.getStringExtra("videofilename"));
    }

    /** A render interrupted in transcode keeps the speed in the store; recovery puts the bar back. */
    @Test
    public void speedBarMapsToSpeedAndBack() throws Exception {
        VideoCutActivity cutter = openCutter(false);
        SeekBar bar = cutter.findViewById(R.id.seek_bar);
        int[] positions = {750, 2500, 7350};
        String[] speeds = {"0.32", "0.60", "4.70"};
        for (int i = 0; i < positions.length; i++) {
            bar.setProgress(positions[i]);
            assertEquals(speeds[i], text(cutter, R.id.tv_speed));
        }

        // A no-op executor drops every AsyncTask, so the recovered cutter restores its controls
        // from the store without starting the transcode.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        for (int i = 0; i < positions.length; i++) {
            // Each round saves a fresh state as an interrupted transcode of this clip at one speed
            // before the cutter opens in recovery mode.
            CutProgressStore store = new CutProgressStore(context);
            store.getState().step = CutProgressStore.CutProgressStep.STEP_TRANSCODE;
            store.getState().sourcePath = clip.getPath();
            store.getState().speedFactor = Float.parseFloat(speeds[i]);
            store.saveState();
            VideoCutActivity recovered = openCutter(true);
            // The speed alone must bring the bar back to the exact position it came from, e.g.
            // 4.70 back to 7350; the speed string labels a failure.
            assertEquals(speeds[i], positions[i], ((SeekBar) recovered.findViewById(R.id.seek_bar)).getProgress());
            assertEquals(speeds[i], text(recovered, R.id.tv_speed));
        }
    }
}
