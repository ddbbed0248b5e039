/*
 * Renders a clip end to end through the cutter and checks the written file frame by frame. The
 * tests expect the clip's frames to be numbered 0 to 39. openCutter, drag, render and
 * transcodeCommand are shared with the other render tests. openCutter builds the cutter from the
 * extras the capture paths pass, render drives the create and start dialogs and then waits for the
 * share screen, and transcodeCommand picks out the logged ffmpeg command that still holds its
 * SOURCE placeholder. maxConcatCount is changed only inside try blocks that put back its default
 * of 8.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.mivoro.revertvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    private Context context;
    private File clip;

    @Before
    public void setUp() throws Exception {
        Host.processEnded();
        context = RuntimeEnvironment.getApplication();
        clip = Host.deviceClip(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 4);
        MediaStoreHost.install();
        Host.trapExit();
    }

    static VideoCutActivity openCutter(Context context, File clip) {
        // The resolution, size and duration extras are given directly rather than read from the
        // file.
        Intent intent = new Intent(context, VideoCutActivity.class)
                .putExtra("videofilename", clip.getPath())
                .putExtra("videoresolution", "320x240")
                .putExtra("videosize", "20.0KB")
                .putExtra("videoduration", "00:04");
        VideoCutActivity cutter = Robolectric.buildActivity(VideoCutActivity.class, intent).setup().get();
        // Work posted while the cutter sets up runs before the cutter is returned for use.
        ShadowLooper.idleMainLooper();
        return cutter;
    }

    /** Drags the slider's thumb from one share of its width to another. */
    static void drag(View slider, float from, float to) {
        long time = SystemClock.uptimeMillis();
        float width = slider.getWidth();
        // All three events share one timestamp, x is the given share of the measured width, and y
        // stays at 5; the slider must already be laid out, because a zero width would put every
        // touch at 0.
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from * width, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, to * width, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, to * width, 5, 0));
    }

    /** btn_create, the given part buttons and in-place box toggled, btn_start; waits for the share screen. */
    static File render(VideoCutActivity cutter, int... toggles) throws Exception {
        cutter.findViewById(R.id.btn_create).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : toggles) {
            dialog.findViewById(id).performClick();
        }
        dialog.findViewById(R.id.btn_start).performClick();
        // A render ends by starting the share screen, whose videofilename extra names the output;
        // the wait allows two minutes.
        return new File(Host.started(ShareVideoActivity.class, 120000).getStringExtra("videofilename"));
    }

    private static List<Integer> frames(int from, int to) {
        List<Integer> list = new ArrayList<>();
        // Counts up or down toward to, which is left out: frames(39, -1) gives 39 down to 0, and
        // frames(10, 30) gives 10 to 29.
        for (int n = from; n != to; n += from < to ? 1 : -1) {
            list.add(n);
        }
        return list;
    }

    @Test
    public void defaultChoiceWritesTheExactReverseOfTheClip() throws Exception {
        File output = render(openCutter(context, clip));

        assertEquals(new File(Environment.getExternalStorageDirectory(), "ReverseVideos/clip.mp4"), output);
        // rev1 alone, the default, yields the whole clip backwards, written under ReverseVideos
        // with the source's name.
        assertEquals(frames(39, -1), Host.frameNumbers(output));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A finished render posts one notification and adds one to convert_success, and
        // started_compress is written as 0.
        assertEquals(1, shadowOf(notifications).size());
        SharedPreferences rater = context.getSharedPreferences("apprater_rv", 0);
        assertEquals(1, rater.getInt("convert_success", 0));
        assertEquals(0, rater.getInt("started_compress", -1));
    }

    @Test
    public void partsStandInTheOrderChosen() throws Exception {
        VideoCutActivity cutter = openCutter(context, clip);
        View slider = cutter.findViewById(R.id.range_slider);
        // Both thumbs move in by a quarter, so over the 40 frames the range becomes frames 10 to
        // 29.
        drag(slider, 0, 0.25f);
        drag(slider, 1, 0.75f);
        List<Integer> expected = frames(10, 30);
        // With orig1, rev1 and orig2 chosen, the range runs forward, then back from 28 to 10, then
        // forward from 11 to 29, so each seam frame appears only once in the list compared.
        expected.addAll(frames(28, 9));
        expected.addAll(frames(11, 30));
        assertEquals(expected, Host.distinct(Host.frameNumbers(render(cutter, R.id.btn_orig1, R.id.btn_orig2))));

        Host.processEnded();
        cutter = openCutter(context, clip);
        slider = cutter.findViewById(R.id.range_slider);
        drag(slider, 0, 0.25f);
        drag(slider, 1, 0.75f);
        // In place, the reversed range is set into the whole clip: frames 0 to 29, then 28 down to
        // 10, then 11 to 39.
        expected = frames(0, 30);
        expected.addAll(frames(28, 9));
        expected.addAll(frames(11, 40));
        assertEquals(expected, Host.distinct(Host.frameNumbers(render(cutter, R.id.chk_implace))));
    }

    static String transcodeCommand() {
        // Takes the cutter's first CMD line that still holds the SOURCE placeholder, or an empty
        // string when no such line was logged.
        return ShadowLog.getLogsForTag("VideoCutActivity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("CMD : ") && m.contains("SOURCE")).findFirst().orElse("");
    }

    @Test
    public void speedRotationAndResolutionShowInTheFile() throws Exception {
        VideoCutActivity cutter = openCutter(context, clip);
        ((SeekBar) cutter.findViewById(R.id.seek_bar)).setProgress(7500);
        cutter.findViewById(R.id.btn_inc_rot).performClick();
        ((Spinner) cutter.findViewById(R.id.spinner_resolution)).setSelection(2);
        ((Spinner) cutter.findViewById(R.id.spinner_flip)).setSelection(1);
        cutter.findViewById(R.id.chk_rev_audio).performClick();
        ShadowLooper.idleMainLooper();

        File output = render(cutter);

        assertTrue(transcodeCommand(), transcodeCommand().contains(
                "-vf scale=640x480,transpose=1,vflip,setpts=0.200000*PTS -af atempo=2.0,atempo=2.0,atempo=1.250000,areverse"));
        // the audio is sped up as the video is
        String[] durations = Host.run("ffprobe", "-v", "error", "-show_entries", "stream=duration",
                "-of", "csv=p=0", output.getPath()).trim().split("\\s+");
        // The audio and video streams must agree in length within a quarter second.
        assertEquals(Double.parseDouble(durations[0]), Double.parseDouble(durations[1]), 0.25);
        List<Integer> frames = Host.frameNumbers(output);
        // Five times faster, the 40 frames shrink to about 8, within 2; the frames must have no
        // duplicates and must fall, so the output is still reversed.
        assertEquals(frames.toString(), 8, frames.size(), 2);
        assertEquals(frames, Host.distinct(frames));
        assertTrue(frames.get(0) > frames.get(frames.size() - 1));
        long[] info = Host.probe(output);
        assertEquals(480, info[1]);
        // The quarter turn makes the 640x480 scale come out as 480 and then 640 in the probe's
        // values.
        assertEquals(640, info[2]);
    }

    /** On a device whose numbers take a decimal comma, as the commands must not. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void slowSpeedChainsHalfTempoSteps() throws Exception {
        // At 0 the speed is a fifth: setpts 5 with atempo chained as 0.5 × 0.5 × 0.8 = 0.2, giving
        // about 200 frames from the 40. Under the German locale, the numbers in the command must
        // still use a decimal point.
        VideoCutActivity cutter = openCutter(context, clip);
        ((SeekBar) cutter.findViewById(R.id.seek_bar)).setProgress(0);

        File output = render(cutter);

        assertTrue(transcodeCommand(), transcodeCommand().contains("setpts=5.000000*PTS -af atempo=0.5,atempo=0.5,atempo=0.800000"));
        assertEquals(200, Host.frameNumbers(output).size(), 2);
    }

    @Test
    public void reversedSegmentsJoinInBatchesPastMaxConcatCount() throws Exception {
        // With at most two segments per join, the reversed segments have to be concatenated in
        // several rounds, and the result must still be frames 39 down to 0.
        VideoCutActivity.maxConcatCount = 2;
        try {
            assertEquals(frames(39, -1), Host.distinct(Host.frameNumbers(render(openCutter(context, clip)))));
        } finally {
            VideoCutActivity.maxConcatCount = 8;
        }
    }
}
