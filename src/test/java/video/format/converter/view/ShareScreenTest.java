/*
 * Opens the share screen for a clip made on the shadowed storage and walks its controls in one
 * pass. It checks the shown name, duration and size, seeking by dragging the range slider, the
 * share chooser, the full screen player and a cancelled delete. text reads a TextView by id, and
 * drag sends a down, one move and an up, all at the same timestamp and height.
 */
package video.format.converter.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivoro.revertvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

    static String text(ShareVideoActivity share, int id) {
        return ((TextView) share.findViewById(id)).getText().toString();
    }

    static void drag(View slider, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void showsInfoAndStripSeeksSharesOpensFullScreenAndAsksBeforeDeleting() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File made = Host.deviceClip(new File(Environment.getExternalStorageDirectory(), "ReverseVideos/clip.mp4"), 4);
        Intent intent = new Intent(context, ShareVideoActivity.class)
                .putExtra("videofilename", made.getPath())
                .putExtra("isfrommain", false)
                .putExtra("fromfilemanager", false);
        ShareVideoActivity share = Robolectric.buildActivity(ShareVideoActivity.class, intent).setup().get();
        // The duration reads 00:00 until the clip is read, so the wait ends once the text changes;
        // the clip was made with 4 and must show 00:04.
        Host.idleUntil(() -> !text(share, R.id.vid_duration).equals("00:00"), 10000);

        assertEquals("clip.mp4", text(share, R.id.tvFileName));
        assertEquals("00:04", text(share, R.id.vid_duration));
        assertEquals(String.format(Locale.US, "%.1fKB", made.length() / 1024.0), text(share, R.id.vid_size));
        LinearLayout strip = share.findViewById(R.id.cv_ll_range);
        assertEquals(16666, strip.getChildAt(0).getId());

        FastVideoView video = share.findViewById(R.id.cv_fastvideo);
        View slider = share.findViewById(R.id.range_slider);
        // Dragging from 0 to a quarter of the slider's width must seek to a quarter of the
        // duration, using integer division; for example, 4000 ms gives 1000.
        drag(slider, 0, slider.getWidth() / 4f);
        ShadowLooper.idleMainLooper();
        assertEquals(video.getDuration() / 4, video.getCurrentPosition());

        share.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // a receiving app reads the video through its content resolver
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream must yield exactly the file's bytes.
        try (InputStream in = context.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(made.toPath()), in.readAllBytes());
        }

        share.findViewById(R.id.avc_fullscreen).performClick();
        Intent player = shadowOf(share).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(made.getPath(), player.getStringExtra("videofilename"));

        share.findViewById(R.id.btnDelete).performClick();
        assertEquals("Delete " + made.getPath() + "?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancelling must keep both the file and the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(made.exists());
        assertFalse(share.isFinishing());
    }
}
