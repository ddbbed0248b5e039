/*
 * Drives the video picker through Robolectric. Each test fills the fake store from MediaStoreHost
 * and writes clip files on the shadowed external storage before building SelectVideoActivity,
 * because the grid is checked right after setup. fromHome reaches the picker the way a user does
 * and returns the intent it started. loadedGrid waits for loading to end, and name and
 * answerDelete turn an adapter position into a row view, so every check on order and deletes
 * depends on laid-out children.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.mivoro.revertvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SelectVideoTest {

    /**
     * Grants both storage permissions before home is built. It then clicks button and asserts that
     * the next started activity is screen, so a wrong button fails here. The returned intent is
     * handed to buildActivity so the screen gets the extras home put in it.
     */
    static Intent fromHome(int button, Class<?> screen) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start_activity home = Robolectric.buildActivity(start_activity.class).setup().get();
        home.findViewById(button).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    static GridView loadedGrid(android.app.Activity activity) throws Exception {
        GridView grid = activity.findViewById(R.id.VideogridView);
        // This calls isShowing on the latest dialog, so the screen must have shown one. The wait
        // ends when that dialog is gone and the grid is either empty or has child views, which
        // name and answerDelete need.
        Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()
                && (grid.getCount() == 0 || grid.getChildCount() > 0), 20000);
        return grid;
    }

    /**
     * Only visible rows have child views, so the child index is the position minus the first
     * visible position; with rows 2 to 5 on screen, position 5 is child 3.
     */
    static String name(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.file_name)).getText().toString();
    }

    static void answerDelete(GridView grid, int position, int button) {
        grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.vid_delete).performClick();
        // Answers the confirm dialog that the delete click opened; idling the main looper lets the
        // work posted by the answer run before the caller checks files.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsExistingVideosNewestFirstDeletesAndOpensTheCutter() throws Exception {
        MediaStoreHost store = MediaStoreHost.install();
        File root = Environment.getExternalStorageDirectory();
        File older = Host.makeClip(new File(root, "DCIM/older.mp4"), 3, 10);
        File newer = Host.makeClip(new File(root, "DCIM/newer.mp4"), 2, 10);
        store.add(older, 3000, "320x240");
        // gone.mp4 has a store row but no file; the count of 2 below shows that such rows are left
        // out.
        store.add(new File(root, "DCIM/gone.mp4"), 1000, "320x240");
        store.add(newer, 2000, "320x240");

        SelectVideoActivity picker = Robolectric.buildActivity(SelectVideoActivity.class, fromHome(R.id.button_media, SelectVideoActivity.class)).setup().get();
        GridView grid = loadedGrid(picker);
        assertTrue(store.allQueriesClosed());
        assertEquals(2, grid.getCount());
        assertEquals("newer.mp4", name(grid, 0));
        assertEquals("older.mp4", name(grid, 1));

        answerDelete(grid, 0, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(newer.exists());
        answerDelete(grid, 0, DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        // Three rows went in and two remain, so the positive answer removed newer's store row as
        // well as its file.
        assertEquals(2, store.count());
        assertEquals("Video Deleted Successfully.", ShadowToast.getTextOfLatestToast());
        Host.idleUntil(() -> grid.getChildCount() == 1, 5000);
        assertEquals("older.mp4", name(grid, 0));

        grid.getChildAt(0).performClick();
        Intent cut = shadowOf(picker).getNextStartedActivity();
        assertEquals(VideoCutActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), cut.getStringExtra("videofilename"));
        assertEquals("320x240", cut.getStringExtra("videoresolution"));
        // The size is bytes over 1024 with one decimal; for example, 2560 bytes gives 2.5KB.
        assertEquals(String.format(Locale.US, "%.1fKB", older.length() / 1024.0), cut.getStringExtra("videosize"));
        assertEquals("00:03", cut.getStringExtra("videoduration"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void deleteButtonOfAScrolledRowDeletesThatRow() throws Exception {
        MediaStoreHost store = MediaStoreHost.install();
        File root = Environment.getExternalStorageDirectory();
        for (int n = 0; n < 6; n++) {
            File file = new File(root, "DCIM/v" + n + ".mp4");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{(byte) n});
            store.add(file, 1000, "320x240");
        }
        SelectVideoActivity picker = Robolectric.buildActivity(SelectVideoActivity.class).setup().get();
        GridView grid = loadedGrid(picker);
        // Rows come out in reverse order of creation, so v0 is at position 5. This checks that the
        // delete button of a row reached by scrolling acts on that row's file, v0, and not on v5.
        grid.setSelection(5);
        Host.idleUntil(() -> grid.getLastVisiblePosition() == 5, 5000);
        assertEquals("v0.mp4", name(grid, 5));

        answerDelete(grid, 5, DialogInterface.BUTTON_POSITIVE);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete " + new File(root, "DCIM/v0.mp4").getAbsolutePath() + "?",
                shadowOf(asked).getMessage().toString());
        assertFalse(new File(root, "DCIM/v0.mp4").exists());
        assertTrue(new File(root, "DCIM/v5.mp4").exists());
    }
}
