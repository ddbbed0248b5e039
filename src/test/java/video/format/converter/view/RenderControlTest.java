package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Button;

import app.videocut.CutProgressStore;

import com.mivoro.revertvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class RenderControlTest {

    private Context context;
    private File clip;
    private File appFolder;

    @Before
    public void setUp() throws Exception {
        Host.processEnded();
        context = RuntimeEnvironment.getApplication();
        clip = Host.deviceClip(new File(Environment.getExternalStorageDirectory(), "DCIM/long.mp4"), 30);
        MediaStoreHost.install();
        Host.trapExit();
        appFolder = new File(Environment.getExternalStorageDirectory(), "ReverseVideos");
    }

    /** The ffmpeg program the app runs now, once one runs with the given argument. */
    private static ProcessHandle ffmpegWith(String argument) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ProcessHandle found = ProcessHandle.current().children()
                    .filter(p -> p.info().arguments().map(a -> List.of(a).contains(argument)).orElse(false))
                    .findFirst().orElse(null);
            if (found != null) {
                return found;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no ffmpeg with " + argument);
    }

    /** Whether the process is stopped, once the signal has reached it. */
    private static boolean stopped(ProcessHandle process) throws Exception {
        char state = 0;
        for (int i = 0; i < 20 && process.isAlive(); i++) {
            String stat = Files.readString(Path.of("/proc/" + process.pid() + "/stat"));
            state = stat.charAt(stat.lastIndexOf(')') + 2);
            if (state == 'T') {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts the default render and pauses it in its splitting step. */
    private Dialog pausedWhileSplitting() throws Exception {
        VideoCutActivity cutter = RenderTest.openCutter(context, clip);
        cutter.findViewById(R.id.btn_create).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ProcessHandle ffmpeg = ffmpegWith("segment");
        progress.findViewById(R.id.btn_pause).performClick();
        assertTrue(stopped(ffmpeg));
        return progress;
    }

    private void cancel(Dialog progress) throws Exception {
        progress.findViewById(R.id.btn_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "Converting Video Canceled".equals(ShadowToast.getTextOfLatestToast()), 60000);
    }

    private List<String> filesIn(File folder) throws Exception {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.filter(Files::isRegularFile).map(Path::toString).sorted().toList();
        }
    }

    @Test
    public void pauseStopsTheRunningCommandAndCancelDeletesItsWork() throws Exception {
        Dialog progress = pausedWhileSplitting();
        ProcessHandle ffmpeg = ffmpegWith("segment");
        Button pause = progress.findViewById(R.id.btn_pause);
        assertEquals("Continue", pause.getText().toString());

        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        assertFalse(stopped(ffmpeg));

        cancel(progress);
        assertFalse(ffmpeg.isAlive());
        assertEquals(Collections.emptyList(), filesIn(appFolder));
        assertFalse(new CutProgressStore(context).hasPendingStep());
    }

    @Test
    public void anInterruptedRenderIsResumedOrDropped() throws Exception {
        Dialog progress = pausedWhileSplitting();
        // what the process leaves when it dies here: its stored progress and its files
        Map<String, ?> stored = context.getSharedPreferences("cut_progress", 0).getAll();
        Path saved = Files.createTempDirectory("interrupted");
        List<String> files = filesIn(appFolder);
        for (String file : files) {
            Files.copy(Path.of(file), saved.resolve(Path.of(file).getFileName()));
        }
        cancel(progress);

        restore(stored, saved, files);
        launchHome();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new CutProgressStore(context).hasPendingStep());
        assertEquals(Collections.emptyList(), filesIn(appFolder));

        restore(stored, saved, files);
        launchHome();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent resume = Host.started(VideoCutActivity.class, 1000);
        assertTrue(resume.getBooleanExtra("tryrecovery", false));
        Robolectric.buildActivity(VideoCutActivity.class, resume).setup();

        File output = new File(Host.started(ShareVideoActivity.class, 120000).getStringExtra("videofilename"));
        List<Integer> expected = Host.frameNumbers(clip);
        Collections.reverse(expected);
        assertEquals(expected, Host.distinct(Host.frameNumbers(output)));
    }

    private void restore(Map<String, ?> stored, Path saved, List<String> files) throws Exception {
        Host.processEnded();
        SharedPreferences.Editor editor = context.getSharedPreferences("cut_progress", 0).edit();
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else {
                editor.putFloat(entry.getKey(), (Float) value);
            }
        }
        editor.commit();
        for (String file : files) {
            new File(file).getParentFile().mkdirs();
            Files.copy(saved.resolve(Path.of(file).getFileName()), Path.of(file), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void launchHome() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(start_activity.class, launch).setup();
        ShadowLooper.idleMainLooper();
    }
}
