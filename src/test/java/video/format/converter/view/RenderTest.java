package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.mivoro.revertvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    @Test
    public void defaultChoiceWritesTheExactReverseOfTheClip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = Host.makeClip(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 4, 10);
        Host.register(context, clip);
        Host.trapExit();

        Intent intent = new Intent(context, VideoCutActivity.class)
                .putExtra("videofilename", clip.getPath())
                .putExtra("videoresolution", "320x240")
                .putExtra("videosize", "20.0KB")
                .putExtra("videoduration", "00:04");
        VideoCutActivity cutter = Robolectric.buildActivity(VideoCutActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        cutter.findViewById(R.id.btn_create).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();

        Host.idleUntil(() -> shadowOf(cutter).peekNextStartedActivity() != null, 120000);

        Intent share = shadowOf(cutter).getNextStartedActivity();
        assertEquals(ShareVideoActivity.class.getName(), share.getComponent().getClassName());
        File output = new File(share.getStringExtra("videofilename"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ReverseVideos/clip.mp4"), output);
        List<Integer> expected = new ArrayList<>();
        for (int n = 39; n >= 0; n--) {
            expected.add(n);
        }
        assertEquals(expected, Host.frameNumbers(output));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        SharedPreferences rater = context.getSharedPreferences("apprater_rv", 0);
        assertEquals(1, rater.getInt("convert_success", 0));
        assertEquals(0, rater.getInt("started_compress", -1));
    }
}
