/*
 * Gives the tests the host machine's side of the app's world: ffmpeg clips whose frames carry
 * their number as brightness, matching answers from the shadow player and retriever,
 * looper-waiting helpers, a reset of the cutter's statics, a stub server and an exit trap.
 * makeClip and probe feed register, while frameNumbers and distinct read an output clip back as
 * frame numbers. idleUntil is the loop every waiting helper shares. When it catches an ExitTrapped
 * from the looper it calls processEnded, so trapExit must first have been called on the looper's
 * thread.
 */
package video.format.converter.view;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.videocut.CutProgressStore;
import app.videocut.MediaInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part in the tests: clips made with ffmpeg, the media player's and the metadata
 * retriever's answers for them (read with ffprobe), and a trap for the app's System.exit.
 */
final class Host {

    /** Luma of frame n is FIRST_LUMA + (n mod NUMBERS) * LUMA_STEP, so every frame shows its number. */
    static final int FIRST_LUMA = 16;
    /**
     * Example: frame 3 has luma 16 + 3 * 5 = 31, frame 39 has 211, and frame 40 wraps back to 16.
     */
    static final int LUMA_STEP = 5;
    static final int NUMBERS = 40;

    /**
     * Output and errors share one stream that is read to its end before waitFor, so a chatty child
     * cannot stall on a full pipe; a nonzero exit becomes an AssertionError carrying the command
     * and all it printed.
     */
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        if (process.waitFor() != 0) {
            throw new AssertionError(String.join(" ", command) + "\n" + out);
        }
        return out.toString();
    }

    /** A 320x240 clip of frames numbered by their brightness, with a tone. */
    static File makeClip(File file, int seconds, int rate) throws Exception {
        // The parent folder is created first, as ffmpeg writes only into an existing folder.
        file.getParentFile().mkdirs();
        // -g 1 makes every frame a keyframe, so any seek lands on an exact frame; cb and cr at 128
        // keep the picture gray so only luma carries the number, and -shortest ends the file with
        // the shorter of picture and tone.
        run("ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", "color=black:s=320x240:r=" + rate + ":d=" + seconds
                        + ",format=yuv420p,geq=lum='" + FIRST_LUMA + "+mod(N," + NUMBERS + ")*" + LUMA_STEP + "':cb=128:cr=128",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-g", "1", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.getPath());
        return file;
    }

    /** A clip made as makeClip does at 10 frames a second, which the device's player and retriever know. */
    static File deviceClip(File file, int seconds) throws Exception {
        register(RuntimeEnvironment.getApplication(), makeClip(file, seconds, 10));
        return file;
    }

    /** Duration in ms, width, height of a clip, from ffprobe. */
    static long[] probe(File clip) throws Exception {
        // With keys off the values print stream section first, then format: width, height, then
        // duration in seconds.
        String[] v = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=nw=1:nk=1", clip.getPath()).trim().split("\\s+");
        // Reordered to duration, width, height, with the duration rounded to milliseconds:
        // "4.011000" becomes 4011.
        return new long[]{Math.round(Double.parseDouble(v[2]) * 1000), Long.parseLong(v[0]), Long.parseLong(v[1])};
    }

    /** The player and the metadata retriever answer for the clip as a device would. */
    static void register(Context context, File clip) throws Exception {
        long[] info = probe(clip);
        String path = clip.getAbsolutePath();
        // The shadow player learns the probed duration with a preparation delay of zero.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) info[0], 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> { });
        // Data sources opened from a FileDescriptor are mapped back to their file path by fileOf,
        // so a clip opened that way finds the same entries as one opened by path.
        DataSource.setFileDescriptorTransform(Host::fileOf);
        // Metadata goes in under both the plain path and the file Uri, since the app may hand the
        // retriever either.
        for (DataSource source : Arrays.asList(DataSource.toDataSource(path),
                DataSource.toDataSource(context, Uri.fromFile(clip)))) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + info[0]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + info[1]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + info[2]);
        }
    }

    /** A file descriptor stands for the file it is open on. */
    private static String fileOf(FileDescriptor descriptor, long offset) {
        try {
            // The descriptor number sits in a private int field of FileDescriptor, read here by
            // reflection; the offset argument is not used.
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            // On Linux each open descriptor is a symbolic link under /proc/self/fd pointing at its
            // file, so descriptor 42 resolves through /proc/self/fd/42.
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(descriptor))).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The frame numbers (mod NUMBERS) of a video, in the order it plays them. */
    static List<Integer> frameNumbers(File video) throws Exception {
        // Scaling each frame to 16x16 keeps its mean brightness in few bytes, and rawvideo on
        // stdout gives fixed-size frames with no container.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", video.getPath(),
                "-vf", "scale=16:16", "-pix_fmt", "yuv420p", "-f", "rawvideo", "-").start();
        byte[] raw;
        try (InputStream in = process.getInputStream()) {
            raw = in.readAllBytes();
        }
        // Waited on only after all output is read; the exit code is not checked, so a failed
        // decode shows up as fewer numbers.
        process.waitFor();
        List<Integer> numbers = new ArrayList<>();
        // each frame: a 16x16 luma plane, then the two 8x8 chroma planes
        for (int frame = 0; frame + 384 <= raw.length; frame += 384) {
            long sum = 0;
            for (int i = frame; i < frame + 256; i++) {
                // Java bytes are signed, so & 0xff reads each luma sample as 0 to 255.
                sum += raw[i] & 0xff;
            }
            // A mean luma of 30.6 gives (30.6 - 16) / 5 = 2.92, rounded to 3; rounding absorbs
            // drift of up to 2.5 levels either side of the exact value.
            numbers.add((int) Math.round((sum / 256.0 - FIRST_LUMA) / LUMA_STEP));
        }
        return numbers;
    }

    /** The frame numbers with repeats of a frame dropped: a join may hold a frame a moment longer. */
    static List<Integer> distinct(List<Integer> frames) {
        // Only neighbouring repeats collapse: 3, 3, 4, 4, 3 becomes 3, 4, 3, and an empty list
        // stays empty.
        List<Integer> list = new ArrayList<>();
        for (Integer n : frames) {
            if (list.isEmpty() || !list.get(list.size() - 1).equals(n)) {
                list.add(n);
            }
        }
        return list;
    }

    /** Runs the main looper until the condition holds; an app's System.exit ends its process. */
    static void idleUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        // The timeout is wall-clock time checked between looper runs, and the condition is tested
        // before any idling, so one already true returns at once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                ShadowLooper.idleMainLooper();
            } catch (ExitTrapped e) {
                processEnded();
            }
            // The pause lets threads the app started make progress between idles.
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the app starts the given activity; the intent that starts it. */
    static Intent started(Class<?> activity, long timeoutMs) throws Exception {
        // A one-element array, because the lambda can change captured state only through a holder.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent next;
            // Drains the application's queue of started intents, skipping other activities;
            // draining stops at the first match, so later intents stay queued for the caller.
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, timeoutMs);
        return found[0];
    }

    /** Runs the main looper until the app starts an ACTION_VIEW; that intent. */
    static Intent startedView(long timeoutMs) throws Exception {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Matches on the action alone, whatever the component.
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, timeoutMs);
        return found[0];
    }

    /** What the end of the app's process clears: the cutter's static state. */
    static void processEnded() throws Exception {
        set("currentStep", CutProgressStore.CutProgressStep.STEP_NONE);
        set("targetPath", "");
        set("bitrateOption", " -vb 16M ");
        set("videoDurationMs", 0L);
        set("lastLeftIndex", 0L);
        set("lastRightIndex", 10000L);
        set("mediaInfo", new MediaInfo());
        set("segmentTime", 1.5f);
    }

    /**
     * A static field of VideoCutActivity by name; null as the target sets a static field, and a
     * missing field throws NoSuchFieldException.
     */
    private static void set(String name, Object value) throws Exception {
        Field field = VideoCutActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * One stub server shared by every test in the JVM, started on the first call to server() and
     * reused after.
     */
    private static StubServer server;
    static Path served;

    /**
     * The config, catalog and feedback servers on this machine's ports 80 and 443 (the test JVM's
     * hosts file points their names here), serving the folder served, which starts empty.
     */
    static StubServer server() throws Exception {
        if (server == null) {
            served = Files.createTempDirectory("served");
            server = new StubServer(served);
            server.start(80, 443, Paths.get("target/stub-certs/server.p12"), "changeit");
        }
        // Each call removes the files left in the served folder and clears the server's records of
        // what it served and which feedback queries it got, so every test starts against an empty
        // server.
        for (File file : served.toFile().listFiles()) {
            Files.delete(file.toPath());
        }
        server.served().clear();
        server.feedbackQueries().clear();
        return server;
    }

    /**
     * Unchecked, so it passes out of System.exit and the app code above it without a throws clause
     * and reaches idleUntil's catch.
     */
    static final class ExitTrapped extends SecurityException {
    }

    /**
     * Turns the app's System.exit on the main thread into an ExitTrapped thrown where it is called;
     * the test JVM's own exit stays free.
     */
    @SuppressWarnings("removal")
    static void trapExit() {
        // The calling thread is taken as the app's thread, so trapExit must run on the thread that
        // runs the main looper.
        final Thread appThread = Thread.currentThread();
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overloads allow everything, so installing this manager changes
            // only exit.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Exits from other threads pass through, so the test JVM can still end.
                if (Thread.currentThread() == appThread) {
                    throw new ExitTrapped();
                }
            }
        });
    }
}
