/*
 * Holds one CutProgressState object and keeps it in step with the cut_progress preferences file.
 * The constructor and reset() fill it from the file, callers change its fields in place through
 * getState(), and saveState() writes them all back. Whether a render is pending is read from the
 * stored step, and STEP_NONE is what a file with no step gives.
 */
package app.videocut;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a render's progress in SharedPreferences so that an interrupted render can be resumed.
 * Plain settings such as "target_path" live in a file of their own and outlive reset().
 */
public class CutProgressStore {

    /**
     * Steps are stored by name() and read back with valueOf. Renaming a constant makes valueOf
     * throw IllegalArgumentException for progress saved under the old name.
     */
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

    /**
     * The field defaults match load()'s defaults for absent keys, so a new state and one read from
     * a cleared file are alike.
     */
    public static class CutProgressState {
        public CutProgressStep step = CutProgressStep.STEP_NONE;
        public String sourcePath = "";
        public String cutPath = "";
        public String reversedPath = "";
        public String prePath = "";
        public String postPath = "";
        public String outputPath = "";
        public String resolution = "";
        public String codecMode = "";
        public boolean reverseAudio;
        public boolean original1;
        public boolean reversed1;
        public boolean original2;
        public boolean reversed2;
        public boolean inPlace;
        public int rotationDegrees;
        public int flipSelection;
        public float speedFactor;
    }

    private final SharedPreferences progress;
    private final SharedPreferences settings;
    /**
     * This one instance lives as long as the store, and load() overwrites its fields rather than
     * replacing it.
     */
    private final CutProgressState state = new CutProgressState();

    public CutProgressStore(Context context) {
        progress = context.getSharedPreferences("cut_progress", Context.MODE_PRIVATE);
        settings = context.getSharedPreferences("cut_settings", Context.MODE_PRIVATE);
        load();
    }

    public CutProgressState getState() {
        return state;
    }

    /**
     * Writes every field, not only changed ones. commit() runs synchronously, so the step is on
     * disk before this returns.
     */
    public void saveState() {
        // The keys keep their earlier names, so progress saved under them still resumes.
        progress.edit()
                .putString("step", state.step.name())
                .putString("sourcePath", state.sourcePath)
                .putString("outputPath", state.cutPath)
                .putString("tempPath", state.reversedPath)
                .putString("thumbnailPath", state.prePath)
                .putString("errorMessage", state.postPath)
                .putString("segmentDir", state.outputPath)
                .putString("title", state.resolution)
                .putString("codecMode", state.codecMode)
                .putBoolean("enabled", state.reverseAudio)
                .putBoolean("reversed", state.original1)
                .putBoolean("segmented", state.reversed1)
                .putBoolean("concatenated", state.original2)
                .putBoolean("transcoded", state.reversed2)
                .putBoolean("started", state.inPlace)
                .putInt("totalSegments", state.rotationDegrees)
                .putInt("currentSegment", state.flipSelection)
                .putFloat("progress", state.speedFactor)
                .commit();
    }

    /**
     * Only step is refreshed; the other fields keep their last loaded or edited values.
     */
    public void loadStep() {
        state.step = storedStep();
    }

    /**
     * Reads the file, not state, so a step set on state but not yet saved does not count as
     * pending.
     */
    public boolean hasPendingStep() {
        return storedStep() != CutProgressStep.STEP_NONE;
    }

    /**
     * Clears the stored progress and the state in place, so that holders of getState() see it
     * too.
     */
    public void reset() {
        // The clear is committed before load(), so load() reads an empty file and returns every
        // field to its default.
        progress.edit().clear().commit();
        load();
    }

    public void putPreference(String key, String value) {
        // Settings go to cut_settings, which reset() never clears.
        settings.edit().putString(key, value).commit();
    }

    public String getPreference(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    private CutProgressStep storedStep() {
        // An absent key defaults to STEP_NONE's name, so an empty file yields STEP_NONE.
        return CutProgressStep.valueOf(progress.getString("step", CutProgressStep.STEP_NONE.name()));
    }

    private void load() {
        state.step = storedStep();
        state.sourcePath = progress.getString("sourcePath", "");
        state.cutPath = progress.getString("outputPath", "");
        state.reversedPath = progress.getString("tempPath", "");
        state.prePath = progress.getString("thumbnailPath", "");
        state.postPath = progress.getString("errorMessage", "");
        state.outputPath = progress.getString("segmentDir", "");
        state.resolution = progress.getString("title", "");
        state.codecMode = progress.getString("codecMode", "");
        state.reverseAudio = progress.getBoolean("enabled", false);
        state.original1 = progress.getBoolean("reversed", false);
        state.reversed1 = progress.getBoolean("segmented", false);
        state.original2 = progress.getBoolean("concatenated", false);
        state.reversed2 = progress.getBoolean("transcoded", false);
        state.inPlace = progress.getBoolean("started", false);
        state.rotationDegrees = progress.getInt("totalSegments", 0);
        state.flipSelection = progress.getInt("currentSegment", 0);
        state.speedFactor = progress.getFloat("progress", 0);
    }

    @Override
    public String toString() {
        // One-line dump of the state; codecMode is left out.
        return "step=" + state.step + " source=" + state.sourcePath + " output=" + state.outputPath
                + " cut=" + state.cutPath + " rev=" + state.reversedPath + " pre=" + state.prePath
                + " post=" + state.postPath + " flags=" + state.original1 + "," + state.reversed1 + ","
                + state.original2 + "," + state.reversed2 + "," + state.inPlace + " rotation="
                + state.rotationDegrees + " flip=" + state.flipSelection + " speed=" + state.speedFactor
                + " resolution=" + state.resolution + " revAudio=" + state.reverseAudio;
    }
}
