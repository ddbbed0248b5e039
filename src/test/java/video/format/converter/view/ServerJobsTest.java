/*
 * Covers the two items of home's more popup that reach the stub server. One is the more apps
 * dialog, built from a JSON catalog and icons placed under Host.served. The other is the rating
 * dialog, whose low rating sends feedback to the server as a query. setUp takes the application
 * and the StubServer for each test, install marks a package as present in the shadow package
 * manager, and openFromMore opens the popup and clicks one item.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivoro.revertvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private Context context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Host.server();
    }

    private void install(String packageName) {
        // Only the package name is set, which is what a lookup by name needs.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private View openFromMore(start_activity home, int item) {
        home.findViewById(R.id.btn_more).performClick();
        // The popup is taken as the latest one the application shadow saw, so this must follow the
        // btn_more click.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        return popup.getContentView();
    }

    @Test
    public void moreAppsShowsCatalogRowsNotYetInstalledOrTheDeveloperPage() throws Exception {
        Path samples = Paths.get("stubs/server/data");
        Files.copy(samples.resolve("ReverseVideoMagic.json"), Host.served.resolve("ReverseVideoMagic.json"));
        Files.createDirectories(Host.served.resolve("icons"));
        Files.copy(samples.resolve("icons/first_app.png"), Host.served.resolve("icons/first_app.png"));
        // With audiocutter installed, only the first catalog row may stay visible, and the second
        // and third rows must be GONE.
        install("com.mivoro.audiocutter");
        start_activity home = HomeTest.launch();

        openFromMore(home, R.id.llMore);
        // The icon is fetched after the dialog shows. So this wait also needs the server to have
        // served the icon, and the next wait needs the image set on the button.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && server.served().contains("/icons/first_app.png"), 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.idleUntil(() -> ((ImageButton) dialog.findViewById(R.id.ib_first_app)).getDrawable() != null, 20000);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.first_app).getVisibility());
        assertEquals("File Manager: browse and pick your files", ((TextView) dialog.findViewById(R.id.tv_first_app)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.second_app).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.third_app).getVisibility());
        dialog.findViewById(R.id.ib_first_app).performClick();
        assertEquals(Uri.parse("market://details?id=com.mivoro.FileManager"), Host.startedView(10000).getData());

        // Without the catalog, the same item must open the developer page instead of a dialog.
        Files.delete(Host.served.resolve("ReverseVideoMagic.json"));
        openFromMore(home, R.id.llMore);
        assertEquals(Uri.parse("market://dev?id=DEVELOPER_ID"), Host.startedView(20000).getData());
    }

    @Test
    public void lowRatingFeedbackReachesTheFeedbackService() throws Exception {
        // The account name becomes the from field and its local part becomes name, as the expected
        // query shows.
        shadowOf(AccountManager.get(context)).addAccount(new Account("tester@mail.example", "com.example"));
        start_activity home = HomeTest.launch();
        openFromMore(home, R.id.llRate);
        Dialog rater = ShadowDialog.getLatestDialog();
        rater.findViewById(R.id.iv_star2).performClick();
        // The first press with two stars does not send. Feedback goes out only after text is typed
        // and rate is pressed again, as the message holding Too slow shows.
        rater.findViewById(R.id.btn_rate).performClick();
        ((EditText) rater.findViewById(R.id.et_feedback)).setText("Too slow");
        rater.findViewById(R.id.btn_rate).performClick();

        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS), List.of(asked));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Robolectric records the permission request but does not answer it, so the test grants
        // the permissions and delivers the result itself with code 17.
        home.onRequestPermissionsResult(17, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idleUntil(() -> !server.feedbackQueries().isEmpty(), 20000);

        assertEquals(1, server.feedbackQueries().size());
        // The query is form encoded: @ becomes %40, ; becomes %3B, a newline becomes %0A and each
        // space becomes +. So RATING=2, a newline and " TEXT: Too slow" turn into the message
        // value.
        assertEquals("from=tester%40mail.example%3B&app=Reverse+Video+Maker&name=tester"
                        + "&email=feedback%40apps.example&title=Feedback+from+Reverse+Video+Magic"
                        + "&message=RATING%3D2%0A+TEXT%3A+Too+slow",
                server.feedbackQueries().get(0));
    }
}
