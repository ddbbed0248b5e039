/*
 * Exercises the rating dialog shown over the home screen. Opened from the more menu, four stars
 * send the user to the store page, while three stars ask for written feedback instead. The other
 * test checks when the dialog opens by itself on launch, which depends on counters the tests seed
 * in the apprater_rv preferences: conversion successes, failures, a launch count and a
 * dontshowagain flag. Storage permissions are granted before each test.
 */
package video.format.converter.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.mivoro.revertvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RaterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the rater reads and writes, so tests seed and inspect its keys
     * directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("apprater_rv", 0);

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private start_activity launchHome() {
        start_activity home = Robolectric.buildActivity(start_activity.class).setup().get();
        // Anything posted during launch has run before the caller looks for dialogs.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** The rater that the launch opened, or null. */
    private Dialog raterShownBy(Runnable action) {
        // Comparing the latest dialog before and after the action tells a newly opened dialog from
        // one left over from earlier, and a dialog without the first star view is some other
        // dialog and does not count.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest == before || latest == null || !latest.isShowing() || latest.findViewById(R.id.iv_star1) == null) {
            return null;
        }
        // The rater is dismissed before it is returned, so it is not still showing when the next
        // launch is checked.
        latest.dismiss();
        return latest;
    }

    private static Dialog rateFromMenu(start_activity home) {
        // The rate entry lives inside the popup that the more button opens, so the popup has to be
        // shown first and its content searched.
        home.findViewById(R.id.btn_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.llRate).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void starsLeadToTheStoreOrToFeedback() throws Exception {
        start_activity home = launchHome();
        Dialog rater = rateFromMenu(home);
        // Four stars count as a good rating: Rate then opens the market page for this package,
        // sets dontshowagain and closes the dialog.
        rater.findViewById(R.id.iv_star4).performClick();
        rater.findViewById(R.id.btn_rate).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertFalse(rater.isShowing());

        // Clearing the preferences lets the rater behave as new for the low-rating branch.
        prefs.edit().clear().commit();
        rater = rateFromMenu(home);
        // With three stars, the first Rate press only reveals the feedback label and field, and
        // the second press sends the typed text.
        rater.findViewById(R.id.iv_star3).performClick();
        rater.findViewById(R.id.btn_rate).performClick();
        TextView feedback = rater.findViewById(R.id.tv_feedback);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        TextView field = rater.findViewById(R.id.et_feedback);
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText("too slow");
        rater.findViewById(R.id.btn_rate).performClick();
        assertEquals(app.getString(R.string.thank_you), feedback.getText().toString());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        // Sending feedback requests the account and contacts permissions, in that order.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS},
                request.requestedPermissions);
        final Dialog sent = rater;
        // The dialog closes after sending, but not at once, so the test waits up to ten seconds
        // for it.
        Host.idleUntil(() -> !sent.isShowing(), 10000);
    }

    @Test
    public void launchesPromptOnNetSuccessesEveryFourthTimeUnlessDeclined() throws Exception {
        // Three successes against two failures are not enough: no rater appears and launch_count
        // is never even written.
        prefs.edit().putInt("convert_success", 3).putInt("failed_count", 2).commit();
        assertEquals(null, raterShownBy(this::launchHome));
        assertFalse(prefs.contains("launch_count"));

        // With one failure and the count starting at 1, three launches show the rater only on the
        // second of them, and each launch adds one, ending at 4.
        prefs.edit().putInt("failed_count", 1).putLong("launch_count", 1).commit();
        assertEquals(null, raterShownBy(this::launchHome));
        assertTrue(raterShownBy(this::launchHome) != null);
        assertEquals(null, raterShownBy(this::launchHome));
        assertEquals(4, prefs.getLong("launch_count", 0));

        // With dontshowagain set, a launch neither shows the rater nor advances launch_count, yet
        // the menu can still open it.
        prefs.edit().putBoolean("dontshowagain", true).putLong("launch_count", 2).commit();
        // A one-element array lets the lambda hand the launched activity back out for the menu
        // call.
        start_activity[] home = new start_activity[1];
        assertEquals(null, raterShownBy(() -> home[0] = launchHome()));
        assertEquals(2, prefs.getLong("launch_count", 0));
        assertTrue(raterShownBy(() -> rateFromMenu(home[0])) != null);
    }
}
