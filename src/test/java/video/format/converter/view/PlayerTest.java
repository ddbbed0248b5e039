/*
 * Launches the player on a clip in the app's ReverseVideos folder and drives it through
 * Robolectric's activity controller. It checks that the file name is shown and playback starts,
 * that playback stops on pause and comes back on resume, and that it also survives a full stop and
 * restart. It then checks that turning to landscape hides the header and name rows while the video
 * keeps playing.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.mivoro.revertvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void showsTheNamePlaysPausesResumesAndHidesTheHeaderInLandscape() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the path reaches the player, through the videofilename extra, yet the label is
        // expected to show just the file name, clip.mp4, not the whole path.
        File made = Host.deviceClip(new File(Environment.getExternalStorageDirectory(), "ReverseVideos/clip.mp4"), 2);
        Intent intent = new Intent(context, VideoPlayerActivity.class).putExtra("videofilename", made.getPath());
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity player = controller.get();
        FastVideoView video = player.findViewById(R.id.avp_video);

        assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.avp_text)).getText().toString());
        // Playback does not start at once, so the test waits for the view to report playing, with
        // a limit of 10000 ms.
        Host.idleUntil(video::isPlaying, 10000);

        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        assertTrue(video.isPlaying());
        // A full pause, stop, restart, start and resume cycle must bring playback back too, and
        // again that may take a moment, hence the second wait.
        controller.pause().stop().restart().start().resume();
        Host.idleUntil(video::isPlaying, 10000);

        assertEquals(View.VISIBLE, player.findViewById(R.id.ll_header).getVisibility());
        // Setting the qualifier alone does not reach the activity; the new configuration has to be
        // delivered through the controller before the layout can change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(player.getResources().getConfiguration());
        assertEquals(View.GONE, player.findViewById(R.id.ll_header).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.ll_name).getVisibility());
        assertTrue(video.isPlaying());
    }
}
