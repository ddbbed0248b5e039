/*
 * Robolectric tests of the helper classes' rules. They check duration text both by its exact value
 * and by feeding it to ffmpeg as -ss and -to. They check size text, that progress survives a new
 * store while reset() leaves settings, output path naming and moving, and path resolution for each
 * Uri form FilePathResolver handles.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import app.database.FilePathResolver;
import app.database.VideoFileUtils;
import app.videocut.CutProgressStore;
import app.videocut.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules of the app's own helper classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void durationsReadByFfmpegAndSizesReadByPeople() throws Exception {
        MediaInfo info = new MediaInfo();
        // assertSame holds because the ms <= 0 branch returns the literal "00:00" itself, not a
        // newly built string.
        assertSame("00:00", info.formatDuration(0));
        assertEquals("00:04", info.formatDuration(4000));
        // 61500 ms is 61 s with 500 ms left over, giving "01:01.500". 3725000 ms passes one hour
        // and gets the hour prefix.
        assertEquals("01:01.500", info.formatDuration(61500));
        assertEquals("01:02:05", info.formatDuration(3725000));
        File clip = Host.makeClip(new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.mp4"), 3, 10);
        File cut = new File(clip.getParent(), "cut.mp4");
        // The arguments read "00:00.500" and "00:01.500". With -ss before -i, ffmpeg counts -to
        // from the seek point, so a 1.5 s clip is expected.
        Host.run("ffmpeg", "-v", "error", "-ss", info.formatDuration(500), "-i", clip.getPath(),
                "-to", info.formatDuration(1500), "-y", cut.getPath());
        // Duration is checked with a 100 ms tolerance, since the cut lands on frame boundaries.
        assertEquals(1500, Host.probe(cut)[0], 100);

        info.size = "512";
        info.formatSize();
        assertEquals("512B", info.size);
        info.size = "1572864";
        info.formatSize();
        assertEquals("1.5MB", info.size);
        // "0B" is not a number, so formatSize returns early and leaves it as it is.
        info.size = "0B";
        info.formatSize();
        assertEquals("0B", info.size);

        // An empty duration and a null resolution exercise the constructor's fallbacks, which both
        // end in shared literals.
        MediaInfo row = new MediaInfo("a.mp4", null, "/a.mp4", "", "2048", null);
        assertSame("00:00", row.duration);
        assertEquals("2.0KB", row.size);
        assertSame("", row.resolution);
    }

    @Test
    public void storedProgressSurvivesTheStoreAndResetKeepsSettings() {
        Context context = RuntimeEnvironment.getApplication();
        CutProgressStore store = new CutProgressStore(context);
        // Assumes a fresh preferences file, where no step is stored.
        assertFalse(store.hasPendingStep());
        store.putPreference("target_path", "/sdcard/out/");
        CutProgressStore.CutProgressState state = store.getState();
        state.step = CutProgressStore.CutProgressStep.STEP_CONCAT_SEGMENTS;
        state.reversedPath = "/x/rev.mp4";
        state.reversed1 = true;
        state.rotationDegrees = 270;
        state.speedFactor = 0.5f;
        store.saveState();

        // A second store reads from the file, proving saveState wrote the fields rather than only
        // the shared object.
        CutProgressStore later = new CutProgressStore(context);
        assertTrue(later.hasPendingStep());
        assertEquals(CutProgressStore.CutProgressStep.STEP_CONCAT_SEGMENTS, later.getState().step);
        assertEquals("/x/rev.mp4", later.getState().reversedPath);
        assertTrue(later.getState().reversed1);
        assertEquals(270, later.getState().rotationDegrees);
        assertEquals(0.5f, later.getState().speedFactor, 0);

        // reset() clears the file and also the same state object, so later.getState() shows ""
        // here.
        later.reset();
        assertFalse(new CutProgressStore(context).hasPendingStep());
        assertEquals("", later.getState().reversedPath);
        // target_path lives in the settings file and is still there after reset().
        assertEquals("/sdcard/out/", new CutProgressStore(context).getPreference("target_path", ""));
    }

    @Test
    public void outputPathsAreNewFilesInTheAppFolder() throws Exception {
        String base = Environment.getExternalStorageDirectory() + "/";
        // "/in/clip.mov" loses its directory and extension and gains "_rev", giving base +
        // "ReverseVideos/clip_rev.mp4".
        String first = VideoFileUtils.buildUniqueOutputPath("/in/clip.mov", "mp4", "rev", base);
        assertEquals(base + "ReverseVideos/clip_rev.mp4", first);
        // Creating the first file forces the next call onto the "_1" name.
        new File(first).getParentFile().mkdirs();
        new File(first).createNewFile();
        assertEquals(base + "ReverseVideos/clip_rev_1.mp4", VideoFileUtils.buildUniqueOutputPath("/in/clip.mov", "mp4", "rev", base));
        // A null tag skips the suffix, and clip.mp4 does not exist yet, so no number is added.
        assertEquals(base + "ReverseVideos/clip.mp4", VideoFileUtils.buildUniqueOutputPath("/in/clip.mov", "mp4", null, base));

        File moved = new File(base, "moved.mp4");
        // Source and target share a file system, so this exercises the rename path; the source
        // must then be gone.
        assertTrue(VideoFileUtils.moveFile(first, moved.getPath()));
        assertTrue(moved.exists());
        assertFalse(new File(first).exists());
    }

    @Test
    public void pathsBehindFileContentDocumentAndUnknownUris() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/a.mp4");
        Uri row = MediaStoreHost.install().add(clip, 1000, "320x240");
        // isDocumentUri only accepts authorities of providers that answer
        // DocumentsContract.PROVIDER_INTERFACE, so both authorities are registered first.
        for (String authority : new String[]{"com.android.providers.media.documents", "com.android.externalstorage.documents"}) {
            ResolveInfo provider = new ResolveInfo();
            provider.providerInfo = new ProviderInfo();
            provider.providerInfo.authority = authority;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        }

        assertEquals(clip.getPath(), FilePathResolver.getPath(context, Uri.fromFile(clip)));
        assertEquals(clip.getPath(), FilePathResolver.getPath(context, row));
        // The id "video:<row id>" routes through the Video table to the same row, so DATA gives
        // the clip's path.
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:" + row.getLastPathSegment());
        assertEquals(clip.getPath(), FilePathResolver.getPath(context, document));
        // "primary:DCIM/a.mp4" is built from the storage directory, matching where the clip was
        // placed.
        Uri storage = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/a.mp4");
        assertEquals(clip.getPath(), FilePathResolver.getPath(context, storage));
        // The http scheme matches no branch, so the result is null.
        assertNull(FilePathResolver.getPath(context, Uri.parse("http://host/a.mp4")));
    }
}
