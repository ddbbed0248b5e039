/*
 * Robolectric tests of the home screen's browse button. With the file manager package absent, a
 * prompt appears, and dismissing it opens the system document picker. With the package installed,
 * its browser is opened directly. The prompt is shown at most once in a rolling interval, and a
 * picked Uri with no file behind it ends in a toast instead of the cutter.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mivoro.revertvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Each test relies on starting from clean preferences and no installed file manager, as
 * Robolectric gives per test.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private static final String FILE_MANAGER = "com.mivoro.FileManager";
    /**
     * One hour in milliseconds (3,600,000), which fits in an int before widening.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private static File clip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = Host.deviceClip(new File(Environment.getExternalStorageDirectory(), "Movies/walk.mp4"), 3);
        return clip;
    }

    /**
     * Checks the cutter intent's extras against the clip: its path, "320x240", a KB size and a
     * duration starting "00:03".
     */
    private static Intent cutterOpened(Activity home, File clip) {
        Intent cut = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoCutActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), cut.getStringExtra("videofilename"));
        assertEquals("320x240", cut.getStringExtra("videoresolution"));
        assertTrue(cut.getStringExtra("videosize").endsWith("KB"));
        assertTrue(cut.getStringExtra("videoduration").startsWith("00:03"));
        return cut;
    }

    @Test
    public void withoutFileManagerNoOpensPickerWhoseResultOpensCutter() throws Exception {
        File clip = clip();
        Uri row = MediaStoreHost.install().add(clip, 3000, "320x240");
        start_activity home = HomeTest.launch();

        home.findViewById(R.id.button_browse).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The prompt's share view being shown identifies it as the install prompt.
        assertTrue(prompt.findViewById(R.id.tv_share_this_app).isShown());
        prompt.findViewById(R.id.btn_dismiss).performClick();

        assertFalse(prompt.isShowing());
        // Dismissing the prompt goes straight on to the system picker.
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(row));
        cutterOpened(home, clip);
    }

    @Test
    public void withFileManagerItsChosenFileOpensCutter() throws Exception {
        File clip = clip();
        PackageInfo fileManager = new PackageInfo();
        fileManager.packageName = FILE_MANAGER;
        fileManager.applicationInfo = new ApplicationInfo();
        fileManager.applicationInfo.packageName = FILE_MANAGER;
        fileManager.applicationInfo.enabled = true;
        // An installed, enabled package is what FilePathResolver.isPackageEnabled reports as
        // usable.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fileManager);
        start_activity home = HomeTest.launch();

        home.findViewById(R.id.button_browse).performClick();

        // With the file manager present, no prompt is ever created.
        assertNull(ShadowDialog.getLatestDialog());
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(FILE_MANAGER + ".BrowserActivity", browser.getComponent().getClassName());
        // The file manager returns a plain path in the "FileName" extra, not a Uri.
        shadowOf(home).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra("FileName", clip.getPath()));
        assertTrue(cutterOpened(home, clip).getBooleanExtra("fromfilemanager", false));
    }

    @Test
    public void installPromptShowsAtMostOnceADay() {
        start_activity home = HomeTest.launch();
        home.findViewById(R.id.button_browse).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.btn_install).performClick();
        // Idling the main looper for 1600 ms runs any delayed work scheduled by the install button
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(prompt.isShowing());
        assertEquals(Uri.parse("market://details?id=" + FILE_MANAGER), shadowOf(home).getNextStartedActivity().getData());

        // A request 23 hours back is inside the interval, so no new dialog is made and the picker
        // opens at once.
        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putLong("last_install_fm_request", System.currentTimeMillis() - 23 * HOUR).commit();
        home.findViewById(R.id.button_browse).performClick();
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(home).getNextStartedActivity().getAction());

        // A request 25 hours back is past the interval, so a new prompt is shown and nothing
        // starts until it is answered.
        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putLong("last_install_fm_request", System.currentTimeMillis() - 25 * HOUR).commit();
        home.findViewById(R.id.button_browse).performClick();
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void pickedUriWithoutFileShowsAProblemAndNoCutter() {
        MediaStoreHost.install();
        start_activity home = HomeTest.launch();
        home.findViewById(R.id.button_browse).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();

        // The installed media store has no row 99, so no file stands behind this Uri.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/99")));

        assertNull(shadowOf(home).getNextStartedActivity());
        // The toast text must match the str_file_selection_issue resource, and no cutter is
        // started.
        assertEquals(home.getString(R.string.str_file_selection_issue), ShadowToast.getTextOfLatestToast());
    }
}
