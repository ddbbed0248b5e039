/*
 * Checks how often interstitial ads are shown, following the ads config served for today. config
 * writes ads_config.json into the stub server's folder, andItsThreads waits for the config fetch a
 * manager or screen starts, and shown counts "shown" log lines under the InterstitialAd tag. Each
 * check compares that count before and after. setUp empties the server before every test.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mivoro.InterstitialAdManager;
import com.mivoro.revertvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * In Calendar order, so DAY_OF_WEEK - 1 indexes it: Sunday, value 1, is index 0.
     */
    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    @Before
    public void setUp() throws Exception {
        Host.server();
    }

    /** Serves a config whose entry for today says show and show_count, under the given block. */
    private static void config(String block, String show, String count) throws Exception {
        String today = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        StringBuilder days = new StringBuilder();
        for (String day : DAYS) {
            boolean isToday = day.equals(today);
            // Other days get show "true" and show_count "1", so only today differs; with show
            // "false" and count "0" on a Monday the file reads
            // {"ReverseVideo":{block:{"sun":{"show":"true","show_count":"1"},"mon":{"show":"false","show_count":"0"},...}}}.
            days.append(days.length() > 0 ? "," : "").append('"').append(day).append("\":{\"show\":\"")
                    .append(isToday ? show : "true").append("\",\"show_count\":\"").append(isToday ? count : "1").append("\"}");
        }
        Files.writeString(Host.served.resolve("ads_config.json"), "{\"ReverseVideo\":{\"" + block + "\":{" + days + "}}}");
    }

    private static long shown() {
        // Counts across the whole log, so callers take a difference against a count taken earlier.
        return ShadowLog.getLogsForTag("InterstitialAd").stream().filter(l -> l.msg.contains("shown")).count();
    }

    /** Runs an action and waits for the threads it starts, such as the config fetch, to end. */
    private static void andItsThreads(Runnable action) throws InterruptedException {
        // Threads alive before the action are noted, so only new ones with the default name of an
        // unnamed Thread are joined, each for up to 20 seconds.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(20000);
            }
        }
    }

    /** Interstitials shown over a number of screens that each ask for one. */
    private static long showsOver(int screens) throws Exception {
        long start = shown();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < screens; i++) {
            InterstitialAdManager[] manager = new InterstitialAdManager[1];
            // The manager is built inside andItsThreads so its config has arrived before it is
            // asked to show.
            andItsThreads(() -> manager[0] = new InterstitialAdManager(activity, "test", R.string.add_interstitial_id));
            manager[0].showInterstitial();
            // Two seconds of main-looper time let the ad's callbacks run before the next screen
            // asks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        return shown() - start;
    }

    @Test
    public void shareScreenShowsOrSkipsTheInterstitialAsTodaysConfigSays() throws Exception {
        File clip = Host.makeClip(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "share.mp4"), 1, 10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareVideoActivity.class)
                .putExtra("videofilename", clip.getPath());
        long start = shown();

        config("VideoCutView", "true", "0");
        andItsThreads(() -> Robolectric.buildActivity(ShareVideoActivity.class, intent).setup());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With show "true" and count "0" the share screen shows one interstitial.
        assertEquals(1, shown() - start);

        config("VideoCutView", "false", "0");
        andItsThreads(() -> Robolectric.buildActivity(ShareVideoActivity.class, intent).setup());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With show "false" the total since start stays at 1: no second interstitial.
        assertEquals(1, shown() - start);
    }

    @Test
    public void configCountsAndTheWeekdayRuleSpaceTheInterstitials() throws Exception {
        config("VideoCutView", "true", "3");
        // Count 3 over six screens gives 2 and count 1 gives 3 of 3; under Default, show "false"
        // gives none, and a count that is not a number gives one on every screen.
        assertEquals(2, showsOver(6));
        config("VideoCutView", "true", "1");
        assertEquals(3, showsOver(3));
        config("Default", "false", "1");
        assertEquals(0, showsOver(3));
        config("Default", "true", "notanumber");
        assertEquals(3, showsOver(3));

        // With no config file served, the expected count over six screens depends on the weekday:
        // 3 on Monday and Tuesday, 2 on Wednesday and Thursday, 6 on other days.
        Files.delete(Host.served.resolve("ads_config.json"));
        long expected;
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
            case Calendar.TUESDAY:
                expected = 3;
                break;
            case Calendar.WEDNESDAY:
            case Calendar.THURSDAY:
                expected = 2;
                break;
            default:
                expected = 6;
        }
        assertEquals(expected, showsOver(6));
    }
}
