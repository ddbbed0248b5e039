/*
 * Tests the list of made videos, which merges files in the ReverseVideos folder with media store
 * rows under other paths and hides rows whose file is gone. paths reads each adapter item's
 * dataPath, so order and duplicates are checked on the data rather than on views. The first test
 * also follows a clip into the share screen and back. It forwards that screen's result to the list
 * by hand, because the two separately built activities are not linked.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import com.mivoro.revertvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.videocut.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    static List<String> paths(GridView grid) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            paths.add(((MediaInfo) grid.getItemAtPosition(i)).dataPath);
        }
        return paths;
    }

    @Test
    public void listsMadeVideosOpensOneAndDropsItWhenTheShareScreenDeletesIt() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        MediaStoreHost store = MediaStoreHost.install();
        // Home's button2 is clicked before any file exists; only the intent it started is kept,
        // for building the list.
        Intent open = SelectVideoTest.fromHome(R.id.button2, VideoListActivity.class);
        // made lies in the folder with no store row, and elsewhere has only a store row; both must
        // show, with the folder file first.
        File made = Host.deviceClip(new File(root, "ReverseVideos/made.mp4"), 2);
        File elsewhere = Host.makeClip(new File(root, "Movies/ReverseVideos/elsewhere.mp4"), 1, 10);
        store.add(elsewhere, 1000, "320x240");

        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class, open).setup().get();
        GridView grid = SelectVideoTest.loadedGrid(list);
        assertEquals(List.of(made.getAbsolutePath(), elsewhere.getAbsolutePath()), paths(grid));
        assertEquals("made.mp4", SelectVideoTest.name(grid, 0));

        grid.getChildAt(1).performClick();
        // The share screen is started for a result so that the list can learn of a delete.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ShareVideoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(elsewhere.getAbsolutePath(), started.intent.getStringExtra("videofilename"));

        Host.register(RuntimeEnvironment.getApplication(), elsewhere);
        ShareVideoActivity share = Robolectric.buildActivity(ShareVideoActivity.class, started.intent).setup().get();
        share.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(elsewhere.exists());
        // The delete also removed elsewhere's store row, so the store is left empty.
        assertEquals(0, store.count());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

        // Forwarding the OK result makes the list drop the deleted clip, leaving made as the only
        // row, at child 0.
        shadowOf(list).receiveResult(started.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(made.getAbsolutePath()), paths(grid));
        grid.getChildAt(0).performClick();
        assertEquals(made.getAbsolutePath(),
                shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra("videofilename"));
    }

    @Test
    public void mergesFolderFilesWithOtherMediaRowsOnceAndDropsStaleRows() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File folderFile = new File(root, "ReverseVideos/a.mp4");
        folderFile.getParentFile().mkdirs();
        Files.write(folderFile.toPath(), new byte[]{1});
        // A subfolder in ReverseVideos must not show up as a video.
        new File(root, "ReverseVideos/segments").mkdirs();

        MediaStoreHost store = MediaStoreHost.install();
        File other = new File(root, "Movies/ReverseVideos/b.mp4");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), new byte[]{2});
        store.add(folderFile, 1000, "320x240");
        store.add(new File(root, "Movies/ReverseVideos/gone.mp4"), 1000, "320x240");
        store.add(other, 1000, "320x240");
        VideoListActivity both = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        GridView grid = SelectVideoTest.loadedGrid(both);
        // a.mp4 is both a folder file and a store row, yet it shows once. gone.mp4's row has no
        // file, and the store count falling from 3 to 2 shows that such rows are deleted, not only
        // hidden.
        assertEquals(List.of(folderFile.getAbsolutePath(), other.getAbsolutePath()), paths(grid));
        assertEquals(2, store.count());

        // with no media rows, the folder's files still show
        MediaStoreHost.install();
        grid = SelectVideoTest.loadedGrid(Robolectric.buildActivity(VideoListActivity.class).setup().get());
        assertEquals(List.of(folderFile.getAbsolutePath()), paths(grid));
    }
}
