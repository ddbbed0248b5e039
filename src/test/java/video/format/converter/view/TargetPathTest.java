/*
 * Checks the cutter's output folder dialog, opened with ib_settings. A typed folder is saved in
 * CutProgressStore under target_path and read back by a later cutter, and default restores the
 * storage root. Browse hands off to the FileManager app and takes the folder that app returns.
 * Each test starts with Host.processEnded and a clip opened through RenderTest.openCutter.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.TextView;

import app.videocut.CutProgressStore;
import com.mivoro.revertvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TargetPathTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This path ends with a slash, the same form the dialog shows by default.
     */
    private final String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    private File clip;

    @Before
    public void setUp() throws Exception {
        Host.processEnded();
        clip = Host.deviceClip(new File(root, "DCIM/clip.mp4"), 1);
    }

    private VideoCutActivity openCutter() {
        return RenderTest.openCutter(context, clip);
    }

    private static Dialog openPicker(VideoCutActivity cutter) {
        cutter.findViewById(R.id.ib_settings).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static TextView field(Dialog picker) {
        return picker.findViewById(R.id.tv_target_path);
    }

    @Test
    public void typedFolderIsSavedAndReadByTheNextCutter() throws Exception {
        VideoCutActivity cutter = openCutter();
        Dialog picker = openPicker(cutter);
        assertEquals(root, field(picker).getText().toString());

        // The typed path also ends in a slash, so it can be compared as is with what the cutter
        // and the store give back.
        String typed = new File(context.getFilesDir(), "out").getPath() + "/";
        field(picker).setText(typed);
        picker.findViewById(R.id.btn_okay).performClick();
        assertFalse(picker.isShowing());
        assertEquals(typed, cutter.getTargetPath());
        assertEquals(typed, new CutProgressStore(context).getPreference("target_path", ""));

        // The cutter opened after this must show the typed path, both from getTargetPath and in
        // its dialog.
        Host.processEnded();
        VideoCutActivity next = openCutter();
        assertEquals(typed, next.getTargetPath());
        picker = openPicker(next);
        assertEquals(typed, field(picker).getText().toString());
        // Default puts the storage root back in the field; only the field is checked here, not
        // what is saved.
        picker.findViewById(R.id.btn_default).performClick();
        assertEquals(root, field(picker).getText().toString());
    }

    @Test
    public void browseNeedsTheFileManagerAndTakesItsFolder() throws Exception {
        VideoCutActivity cutter = openCutter();
        Dialog picker = openPicker(cutter);
        picker.findViewById(R.id.btn_browse).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have to install FileManager"));
        // Without the package installed, browse only shows the toast and starts nothing.
        assertNull(shadowOf(cutter).getNextStartedActivityForResult());

        PackageInfo fileManager = new PackageInfo();
        fileManager.packageName = "com.mivoro.FileManager";
        shadowOf(context.getPackageManager()).installPackage(fileManager);
        picker.findViewById(R.id.btn_browse).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(cutter).getNextStartedActivityForResult();
        assertEquals(1222, browse.requestCode);
        assertEquals("com.mivoro.FileManager.BrowserActivity", browse.intent.getComponent().getClassName());

        String picked = new File(context.getFilesDir(), "picked").getPath();
        // The result's dir extra has no trailing slash, and the field shows it with one added; for
        // example, .../picked becomes .../picked/.
        shadowOf(cutter).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("dir", picked));
        assertEquals(picked + "/", field(picker).getText().toString());
    }
}
