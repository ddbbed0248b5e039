/*
 * Launches the home screen the way the launcher does and checks its background, spinning ring,
 * buttons, ad view, folders, share popup and the two extra screens. launched sets the camera
 * feature and storage permission before building the activity from the package's launch intent.
 * launch unwraps the activity, and started reads which activity a click opened. The pause and
 * resume checks need the controller, so that test keeps it.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.database.VideoFileUtils;

import com.google.android.gms.ads.AdView;
import com.mivoro.revertvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static start_activity launch() {
        return launched().get();
    }

    static ActivityController<start_activity> launched() {
        Context context = RuntimeEnvironment.getApplication();
        // The camera feature and storage write permission are set first, so the screen is created
        // on a device that has both.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails at once if the launch intent points anywhere but start_activity.
        assertEquals(start_activity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the returned screen is
        // already resumed.
        return Robolectric.buildActivity(start_activity.class, launch).setup();
    }

    static String started(Activity activity) {
        // Takes the next intent from the activity's queue of started activities, so each call sees
        // the next one in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherOpensHomeWithWiredButtonsAndMakesFolders() {
        ActivityController<start_activity> screen = launched();
        start_activity home = screen.get();

        assertNotNull(((ImageView) home.findViewById(R.id.mainBackground)).getDrawable());
        View ring = home.findViewById(R.id.iv_rotating);
        float angle = ring.getRotation();
        // Half a second of main-looper time must turn the ring by more than the 0.1-degree
        // tolerance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(angle, ring.getRotation(), 0.1f);
        // the ring rests while the screen is paused and turns again on resume
        screen.pause();
        angle = ring.getRotation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(angle, ring.getRotation(), 0.1f);
        screen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(angle, ring.getRotation(), 0.1f);
        for (int id : new int[]{R.id.btn_more, R.id.button_camera, R.id.button_browse, R.id.button_media, R.id.button2}) {
            assertTrue(home.findViewById(id).isShown());
        }
        assertTrue(home.findViewById(R.id.adView) instanceof AdView);
        assertTrue(home.findViewById(R.id.adView).isShown());
        // The segment folder sits inside the folder named by folder_name under the output
        // directory; launching the screen must have made it.
        File segments = new File(VideoFileUtils.getOutputDirectory(home) + home.getString(R.string.folder_name),
                home.getString(R.string.segment_folder_name));
        assertTrue(segments.isDirectory());

        home.findViewById(R.id.button_media).performClick();
        assertEquals(SelectVideoActivity.class.getName(), started(home));
        home.findViewById(R.id.button2).performClick();
        assertEquals(VideoListActivity.class.getName(), started(home));
    }

    @Test
    public void shareAppSendsTheStoreLinkAndClosesThePopup() {
        start_activity home = launch();
        home.findViewById(R.id.btn_more).performClick();
        // The popup from the more button is the last one the application opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        popup.getContentView().findViewById(R.id.llSetting).performClick();

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its text must carry the
        // app's store page.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("http://play.google.com/store/apps/details?id=com.mivoro.revertvideo"));
        // Choosing share also dismisses the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void extraScreensOpenTheirLayouts() {
        Activity audio = Robolectric.buildActivity(ExtraAudioActivity.class).setup().get();
        Activity video = Robolectric.buildActivity(ExtraVideoActivity.class).setup().get();
        assertEquals("Extra audio", firstText(audio));
        assertEquals("Extra video", firstText(video));
    }

    /**
     * Reads the first child of the layout root set as content, which must be a TextView such as
     * the "Extra audio" title.
     */
    private static String firstText(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }
}
