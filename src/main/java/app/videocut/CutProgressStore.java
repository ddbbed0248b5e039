package app.videocut;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a render's progress in SharedPreferences so that an interrupted render can be resumed.
 * Plain settings such as "target_path" live in a file of their own and outlive reset().
 */
public class CutProgressStore {

    public enum CutProgressStep {
        STEP_NONE,
        STEP_START_EXECUTE,
        STEP_DO_IN_BACKGROUND,
        STEP_TRANSCODE,
        STEP_SEGMENT_VIDEO,
        STEP_REVERSE_SEGMENTS,
        STEP_CONCAT_SEGMENTS,
        STEP_POST_PRECESSING
    }

    public static class CutProgressState {
        public CutProgressStep step = CutProgressStep.STEP_NONE;
        public String sourcePath = "";
        public String outputPath = "";
        public String tempPath = "";
        public String thumbnailPath = "";
        public String errorMessage = "";
        public String segmentDir = "";
        public String title = "";
        public String codecMode = "";
        public boolean enabled;
        public boolean reversed;
        public boolean segmented;
        public boolean concatenated;
        public boolean transcoded;
        public boolean started;
        public int totalSegments;
        public int currentSegment;
        public float progress;
    }

    private final SharedPreferences progress;
    private final SharedPreferences settings;
    private final CutProgressState state = new CutProgressState();

    public CutProgressStore(Context context) {
        progress = context.getSharedPreferences("cut_progress", Context.MODE_PRIVATE);
        settings = context.getSharedPreferences("cut_settings", Context.MODE_PRIVATE);
        load();
    }

    public CutProgressState getState() {
        return state;
    }

    public void saveState() {
        progress.edit()
                .putString("step", state.step.name())
                .putString("sourcePath", state.sourcePath)
                .putString("outputPath", state.outputPath)
                .putString("tempPath", state.tempPath)
                .putString("thumbnailPath", state.thumbnailPath)
                .putString("errorMessage", state.errorMessage)
                .putString("segmentDir", state.segmentDir)
                .putString("title", state.title)
                .putString("codecMode", state.codecMode)
                .putBoolean("enabled", state.enabled)
                .putBoolean("reversed", state.reversed)
                .putBoolean("segmented", state.segmented)
                .putBoolean("concatenated", state.concatenated)
                .putBoolean("transcoded", state.transcoded)
                .putBoolean("started", state.started)
                .putInt("totalSegments", state.totalSegments)
                .putInt("currentSegment", state.currentSegment)
                .putFloat("progress", state.progress)
                .commit();
    }

    public void loadStep() {
        state.step = storedStep();
    }

    public boolean hasPendingStep() {
        return storedStep() != CutProgressStep.STEP_NONE;
    }

    /**
     * Clears the stored progress and the state in place, so that holders of getState() see it
     * too.
     */
    public void reset() {
        progress.edit().clear().commit();
        load();
    }

    public void putPreference(String key, String value) {
        settings.edit().putString(key, value).commit();
    }

    public String getPreference(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    private CutProgressStep storedStep() {
        return CutProgressStep.valueOf(progress.getString("step", CutProgressStep.STEP_NONE.name()));
    }

    private void load() {
        state.step = storedStep();
        state.sourcePath = progress.getString("sourcePath", "");
        state.outputPath = progress.getString("outputPath", "");
        state.tempPath = progress.getString("tempPath", "");
        state.thumbnailPath = progress.getString("thumbnailPath", "");
        state.errorMessage = progress.getString("errorMessage", "");
        state.segmentDir = progress.getString("segmentDir", "");
        state.title = progress.getString("title", "");
        state.codecMode = progress.getString("codecMode", "");
        state.enabled = progress.getBoolean("enabled", false);
        state.reversed = progress.getBoolean("reversed", false);
        state.segmented = progress.getBoolean("segmented", false);
        state.concatenated = progress.getBoolean("concatenated", false);
        state.transcoded = progress.getBoolean("transcoded", false);
        state.started = progress.getBoolean("started", false);
        state.totalSegments = progress.getInt("totalSegments", 0);
        state.currentSegment = progress.getInt("currentSegment", 0);
        state.progress = progress.getFloat("progress", 0);
    }

    @Override
    public String toString() {
        return "step=" + state.step + " source=" + state.sourcePath + " output=" + state.segmentDir
                + " cut=" + state.outputPath + " rev=" + state.tempPath + " pre=" + state.thumbnailPath
                + " post=" + state.errorMessage + " flags=" + state.reversed + "," + state.segmented + ","
                + state.concatenated + "," + state.transcoded + "," + state.started + " rotation="
                + state.totalSegments + " flip=" + state.currentSegment + " speed=" + state.progress
                + " resolution=" + state.title + " revAudio=" + state.enabled;
    }
}
