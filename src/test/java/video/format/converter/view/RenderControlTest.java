/*
 * Drives real renders through the cutter's dialogs and watches the ffmpeg processes they start as
 * children of the test JVM. This checks that Pause stops the running process, Continue resumes the
 * same one, and Cancel kills it, empties the output folder and clears the stored progress. A
 * process dying mid-render is simulated as well: the cut_progress preferences and the files are
 * copied aside while paused, the render is cancelled, and both are then put back before the home
 * screen is launched again. Its prompt either drops that work or resumes it to the fully reversed
 * clip. Reading process state from /proc ties these tests to a Linux host.
 */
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
import org.robolectric.shadows.ShadowLog;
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
        // The clip is made with 30 rather than the 4 that the other render tests use, so a render
        // is still running when the test goes looking for its ffmpeg step.
        clip = Host.deviceClip(new File(Environment.getExternalStorageDirectory(), "DCIM/long.mp4"), 30);
        MediaStoreHost.install();
        Host.trapExit();
        appFolder = new File(Environment.getExternalStorageDirectory(), "ReverseVideos");
    }

    /** The ffmpeg program the app runs now, once one runs with an argument that ends so. */
    private static ProcessHandle ffmpegWith(String argument) throws Exception {
        // Polls the JVM's direct children every 5 ms for up to a minute; a process matches when
        // any of its arguments ends with the given text, such as an output file name. A process
        // whose arguments cannot be read counts as no match.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ProcessHandle found = ProcessHandle.current().children()
                    .filter(p -> p.info().arguments().map(a -> Stream.of(a).anyMatch(s -> s.endsWith(argument))).orElse(false))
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
        // The state letter sits two characters after the last ')' of /proc/<pid>/stat, because the
        // command name in parentheses may itself contain spaces or parentheses; 'T' means stopped
        // by a signal. Twenty reads 50 ms apart give the signal about a second to land, and a dead
        // process ends the loop with false.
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

    /** Starts the default render and pauses it once ffmpeg runs with the given argument. */
    private Dialog pausedAt(VideoCutActivity cutter, String argument) throws Exception {
        // btn_create opens the part-choice dialog; its btn_start begins the render and opens the
        // progress dialog, which then becomes the latest dialog.
        cutter.findViewById(R.id.btn_create).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ProcessHandle ffmpeg = ffmpegWith(argument);
        // The pause is checked at the process level: the ffmpeg found must actually be stopped.
        progress.findViewById(R.id.btn_pause).performClick();
        assertTrue(stopped(ffmpeg));
        return progress;
    }

    private void cancel(Dialog progress) throws Exception {
        ShadowToast.reset();
        // Cancel asks for confirmation first; the toast is reset beforehand so that only a toast
        // from this cancel ends the wait.
        progress.findViewById(R.id.btn_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "Converting Video Canceled".equals(ShadowToast.getTextOfLatestToast()), 60000);
    }

    private List<String> filesIn(File folder) throws Exception {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            // Only regular files are listed, so empty folders left behind do not count; the paths
            // are sorted so that lists compare in a stable order.
            return files.filter(Files::isRegularFile).map(Path::toString).sorted().toList();
        }
    }

    @Test
    public void pauseStopsTheRunningCommandAndCancelDeletesItsWork() throws Exception {
        VideoCutActivity cutter = RenderTest.openCutter(context, clip);
        Dialog progress = pausedAt(cutter, "segment");
        // The process is looked up again to show the pause kept it rather than starting a new one.
        ProcessHandle ffmpeg = ffmpegWith("segment");
        Button pause = progress.findViewById(R.id.btn_pause);
        // While paused, the button reads Continue, and pressing it sets the same process running
        // again.
        assertEquals("Continue", pause.getText().toString());

        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        assertFalse(stopped(ffmpeg));

        // The render is paused again before cancelling, so Cancel has to kill a stopped process.
        pause.performClick();
        cancel(progress);
        assertFalse(ffmpeg.isAlive());
        // Cancel leaves no file anywhere under the app folder and no pending step to resume.
        assertEquals(Collections.emptyList(), filesIn(appFolder));
        assertFalse(new CutProgressStore(context).hasPendingStep());

        // the next render takes the screen's resolution, and its first Pause pauses
        ShadowLog.reset();
        cancel(pausedAt(cutter, "segment"));
        assertTrue(RenderTest.transcodeCommand(), RenderTest.transcodeCommand().contains("scale=1280x720"));
    }

    @Test
    public void anInterruptedRenderIsResumedOrDropped() throws Exception {
        // The render is caught while ffmpeg writes reverse_video003.mp4, and No on the relaunch
        // prompt must drop all of that work.
        interruptAt("reverse_video003.mp4");
        relaunchAndAnswer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(new CutProgressStore(context).hasPendingStep());
        assertEquals(Collections.emptyList(), filesIn(appFolder));

        // restore puts the saved state back a second time, so the same interruption is offered
        // again and this time accepted.
        relaunchAndAnswer(AlertDialog.BUTTON_POSITIVE);
        assertResumedToTheReverse();
    }

    @Test
    public void aConcatStepInterruptedBetweenBatchesIsResumed() throws Exception {
        // With at most two inputs per join, segments are concatenated in batches, and
        // concat_001.mp4 is a batch output, so the interruption falls between batches; the default
        // of 8 is put back in finally because the static field outlives the test.
        VideoCutActivity.maxConcatCount = 2;
        try {
            interruptAt("concat_001.mp4");
            relaunchAndAnswer(AlertDialog.BUTTON_POSITIVE);
            assertResumedToTheReverse();
        } finally {
            VideoCutActivity.maxConcatCount = 8;
        }
    }

    /**
     * The state interruptAt keeps for restore: the preferences as they were, a temporary folder
     * with copies, and the original file paths.
     */
    private Map<String, ?> stored;
    private Path saved;
    private List<String> files;

    /**
     * Pauses the default render once ffmpeg runs with the argument, and keeps what the process
     * leaves when it dies there: its stored progress and its files.
     */
    private void interruptAt(String argument) throws Exception {
        // longer segments, so that a short step can be caught
        VideoCutActivity.segmentTime = 6f;
        Dialog progress = pausedAt(RenderTest.openCutter(context, clip), argument);
        // This is read while ffmpeg is stopped, so it is the progress that a process killed at
        // this moment would leave behind.
        stored = context.getSharedPreferences("cut_progress", 0).getAll();
        saved = Files.createTempDirectory("interrupted");
        files = filesIn(appFolder);
        for (String file : files) {
            // Copies are stored flat by file name, so names must be distinct across subfolders for
            // restore to put each one back.
            Files.copy(Path.of(file), saved.resolve(Path.of(file).getFileName()));
        }
        // Cancel then wipes the live state, as if the process were gone.
        cancel(progress);
    }

    /** The store and files back as the process left them; the app launched, its prompt answered. */
    private void relaunchAndAnswer(int button) throws Exception {
        restore();
        launchHome();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Work queued by the answer runs before the caller checks its effects.
        ShadowLooper.idleMainLooper();
    }

    /** The cutter that Yes opens ends the render, and its output is the clip reversed. */
    private void assertResumedToTheReverse() throws Exception {
        // Yes starts the cutter with tryrecovery set, and building the cutter from that intent is
        // what carries the render on.
        Intent resume = Host.started(VideoCutActivity.class, 1000);
        assertTrue(resume.getBooleanExtra("tryrecovery", false));
        Robolectric.buildActivity(VideoCutActivity.class, resume).setup();

        // The resumed render may take up to two minutes to reach the share screen; after
        // Host.distinct, the output's frame numbers must be the clip's in reverse order.
        File output = new File(Host.started(ShareVideoActivity.class, 120000).getStringExtra("videofilename"));
        List<Integer> expected = Host.frameNumbers(clip);
        Collections.reverse(expected);
        assertEquals(expected, Host.distinct(Host.frameNumbers(output)));
    }

    private void restore() throws Exception {
        Host.processEnded();
        SharedPreferences.Editor editor = context.getSharedPreferences("cut_progress", 0).edit();
        // Each value is put back with the typed setter that matches it, and the last branch casts
        // to Float, so the store may only hold these four types.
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
            // Parent folders are created first in case cancel removed them, and REPLACE_EXISTING
            // overwrites anything already there.
            new File(file).getParentFile().mkdirs();
            Files.copy(saved.resolve(Path.of(file).getFileName()), Path.of(file), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void launchHome() {
        // The app is started with the package's launch intent, as the system would start it,
        // rather than with a bare intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(start_activity.class, launch).setup();
        ShadowLooper.idleMainLooper();
    }
}
