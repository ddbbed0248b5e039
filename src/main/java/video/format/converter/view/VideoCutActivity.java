/*
 * Lets the user pick a time range of a video on a slider lined with thumbnails, set speed,
 * rotation, flip, output resolution and audio handling, and then renders a new clip with ffmpeg
 * commands on a background task. The work runs in ConvertTask in this order. transcode cuts the
 * range with its filters into cutPath, plus optional pre and post parts. segmentVideo splits
 * cutPath into short segments, and reverseSegments reverses each one. concatSegments joins the
 * segments last to first into reversedPath, and postProcess builds outputPath from the chosen
 * parts. Each step first saves itself and the paths through a CutProgressStore, so tryToRecover
 * can resume at that step, and runSteps falls through the steps that remain. Static fields such as
 * videoDurationMs, mediaInfo, targetPath and currentStep are shared between the activity, its
 * listeners and the tasks.
 */
package video.format.converter.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.database.VideoFileUtils;
import app.videocut.CutProgressStore;
import app.videocut.CutProgressStore.CutProgressState;
import app.videocut.CutProgressStore.CutProgressStep;
import app.videocut.MediaInfo;
import app.videocut.NameHolder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mivoro.FFmpeg;
import com.mivoro.InterstitialAdManager;
import com.mivoro.revertvideo.R;
import com.waynell.videorangeslider.RangeSlider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class VideoCutActivity extends Activity {

    private static final String TAG = VideoCutActivity.class.getSimpleName();
    /**
     * Flags appended to every encode command: -y overwrites outputs, -threads 0 lets ffmpeg choose
     * the thread count, the ultrafast preset favours speed over size, and yuv420p fixes the pixel
     * format.
     */
    private static String encodeOptions = " -y -threads 0 -preset ultrafast -pix_fmt yuv420p ";
    /**
     * Video bitrate flag used in every encode command. transcode replaces it from its resolution
     * tables, and because the field is static, the new value stays for all later commands in the
     * same process.
     */
    private static String bitrateOption = " -vb 16M ";
    /**
     * Length of the loaded video, set in onPrepared. Until then it is 0, so every slider position
     * maps to 0 ms.
     */
    private static long videoDurationMs = 0;
    /**
     * Last slider positions on the 0 to 10000 scale. onRangeChange compares against them to tell
     * which thumb moved.
     */
    private static long lastLeftIndex = 0;
    private static long lastRightIndex = 10000;
    /**
     * Step to resume from. STEP_NONE makes doInBackground do a fresh run, and tryToRecover sets a
     * saved step so runSteps is used instead.
     */
    private static CutProgressStep currentStep = CutProgressStep.STEP_NONE;
    /**
     * Segment length in seconds for segmentVideo. Each segment is reversed on its own, so a
     * shorter length means more reverse commands.
     */
    public static Float segmentTime = 1.5f;
    /**
     * Most inputs joined by one concat command. When there are more reversed segments than this,
     * concatSegments joins them in batches through buildReverseBatches.
     */
    public static Integer maxConcatCount = 8;
    /**
     * Output directory picked by the user and loaded from the store in onCreate. Empty means
     * VideoFileUtils.getOutputDirectory is used.
     */
    static String targetPath="";
    /**
     * Source path, plus the resolution, duration and size strings shown on screen. Its
     * formatDuration turns milliseconds into the time strings used in labels and in ffmpeg -ss and
     * -to options.
     */
    static MediaInfo mediaInfo = new MediaInfo();
    private PowerManager powerManager = null;
    /**
     * Screen wake lock acquired in onResume and released in onPause, so the screen stays on while
     * this activity is in front, including during a render.
     */
    private PowerManager.WakeLock wakeLock = null;
    private FastVideoView videoView = null;
    private AdView adView;
    /**
     * Current render task. cancelRender and togglePause go through it to the ffmpeg command it is
     * running.
     */
    private ConvertTask convertTask = null;
    ProgressDialog2 progressDialog = null;
    PostProcDialog postProcDialog = null;
    TargetPathPicker targetPathPicker=null;
    /**
     * Flipped by togglePause and reset by startRender.
     */
    private boolean paused = false;
    /**
     * Set by cancelRender. The pipeline checks it between steps. When it is set, onPostExecute
     * deletes the output, resets the stored progress and clears the flag.
     */
    private boolean cancelRequested = false;
    /**
     * Set by transcode when the source width is below its height; it selects the portrait scale
     * table.
     */
    private boolean portraitVideo = false;
    /**
     * Quarter turns, 0 to 3. setRotation wraps 4 back to 0.
     */
    private Integer rotation = 0;
    /**
     * Thumbnail size in pixels, set in onPrepared from the slider height and the video's aspect
     * ratio before FrameLoadTask runs.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    private CutProgressStore progressStore = null;
    /**
     * Paths, chosen parts, render settings and current step of a render. Each pipeline step saves
     * it through progressStore before doing its work, so an interrupted render can be resumed.
     */
    private CutProgressState progressState = null;
    private InterstitialAdManager interstitialAd;
    /**
     * Read from the launching intent. It decides where back navigation goes and is passed on to
     * the share screen.
     */
    private boolean fromFileManager = false;

    /**
     * Package-visible access to the segment directory path, which is rebuilt on each call.
     */
    static String getSegmentDirectory(Context c) {
        return buildSegmentDirectory(c);
    }

    /**
     * Returns count bitmaps taken at even intervals over videoDurationMs, each scaled to
     * frameWidth by frameHeight, or null if the retriever fails at any point. Frames the retriever
     * returns as null are skipped, so the list can be shorter than count. With a 12000 ms video
     * and a count of 8, frames are requested at 0, 1500, 3000 ms and so on.
     */
    private ArrayList<Bitmap> extractFrames(int count) {
        ArrayList<Bitmap> frames = new ArrayList<>();

        double frameTime = 0;
        try {
            frameTime = videoDurationMs / (double) count;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }

        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mediaInfo.dataPath);
            retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }

        for (int i = 0; i < count; i++) {
            // getFrameAtTime takes microseconds, so the whole-millisecond time is multiplied by
            // 1000. The first frame, at 0, is moved to 100000 µs, that is 0.1 s.
            long st = (long) (i * frameTime) * 1000;
            st = st == 0 ? 100000 : st;
            try {
                // OPTION_CLOSEST_SYNC returns the nearest sync frame, so a thumbnail can come from
                // slightly before or after the requested time.
                Bitmap frame = retriever.getFrameAtTime(st, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null) {
                    // Scaled without filtering to the placeholder size, so FrameLoadTask can size
                    // each view from its bitmap.
                    Bitmap sfr = Bitmap.createScaledBitmap(frame, frameWidth, frameHeight, false);
                    frames.add(sfr);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        }

        try {
            retriever.release();
        } catch (IOException e) {
        }
        return frames;
    }

    /**
     * Inverse of getSpeedFactor. Speed 1 gives 5000. A speed below 1 gives (speed − 0.2) / 0.8 ×
     * 5000, so 0.6 gives 2500. A speed above 1 gives speed / 10 × 5000 + 5000, so 5 gives 7500.
     */
    private void setSeekBarFromSpeed(Float speed) {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        if (seekBar != null) {
            Integer target = 5000;

            if (speed == 1) {
                target = 5000;
            } else {
                if (speed > 1) {
                    target = Math.round((speed / 10.0f * 5000.0f) + 5000.0f);
                } else {
                    target = Math.round((speed - 0.2f) / 0.8f * 5000.0f);
                }
            }

            seekBar.setProgress(target);
        }
    }

    /**
     * Restores the flip spinner position. transcode reads 0 as no flip, 1 as a vertical flip and 2
     * as a horizontal flip.
     */
    private void setFlipSelection(Integer selection) {
        Spinner flipSpinner = (Spinner) findViewById(R.id.spinner_flip);
        if (flipSpinner != null) {
            flipSpinner.setSelection(selection);
        }
    }

    /**
     * Restores the reverse-audio checkbox and does nothing if the layout has none.
     */
    private void setRevAudioChecked(boolean enabled) {
        CheckBox chkRevAudio = (CheckBox) findViewById(R.id.chk_rev_audio);
        if (chkRevAudio != null) {
            chkRevAudio.setChecked(enabled);
        }
    }

    // Deletes a file, or a directory with all of its contents.
    // A null file stands for the segment directory.
    // Returns false as soon as anything could not be deleted.
    public static boolean deleteRecursive(Context c, File file) {
        if (file == null) {
            file = new File(buildSegmentDirectory(c));
        }
        if (file.isDirectory()) {
            String[] files = file.list();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (!deleteRecursive(c, new File(file, files[i]))) {
                        return false;
                    }
                }
            }
        }
        // A directory is deleted only after its children, since File.delete fails on a directory
        // that still has entries. With a null argument this removes the segment directory itself,
        // and segmentVideo creates it again.
        return file.delete();
    }

    /**
     * Joins the output directory, the app folder name and the segment folder name. Nothing is
     * inserted before the app folder name, so the output directory must end with a separator;
     * doInBackground builds the app folder path the same way.
     */
    private static String buildSegmentDirectory(Context context) {
        String outDirectory = VideoFileUtils.getOutputDirectory(context) + context.getResources().getString(R.string.folder_name);
        outDirectory = outDirectory + "/" + context.getResources().getString(R.string.segment_folder_name);

        return outDirectory;
    }

    /**
     * Stores quarter turns and updates the label. The rotate button adds one per press and 4 wraps
     * to 0, so the label cycles through 0°, 90°, 180° and 270°. A value of 0, as restored from a
     * run without rotation, is stored but leaves the label as it was.
     */
    private void setRotation(Integer quarterTurns) {
        TextView textView = (TextView) findViewById(R.id.tv_rotation);
        rotation = quarterTurns;
        switch (rotation) {
            case 1:
                textView.setText("90°");
                break;
            case 2:
                textView.setText("180°");
                break;
            case 3:
                textView.setText("270°");
                break;
            case 4:
                textView.setText("0°");
                rotation = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Selects the first resolution label that matches value, ignoring case. With no match, the
     * spinner stays where it was.
     */
    private void selectResolution(String value) {
        final Spinner spinner = (Spinner) findViewById(R.id.spinner_resolution);
        final String[] list = getResources().getStringArray(R.array.arr_resolution);
        for (int i = 0; i < list.length; i++) {
            if (value.equalsIgnoreCase(list[i])) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * The strings come from the launching intent, or from the "0x0", "00:00" and "0B" defaults set
     * in onCreate.
     */
    private void showMediaInfo() {
        TextView tv = (TextView) findViewById(R.id.vid_resolution);
        tv.setText(mediaInfo.resolution);

        tv = (TextView) findViewById(R.id.vid_duration);
        tv.setText(mediaInfo.duration);

        tv = (TextView) findViewById(R.id.vid_size);
        tv.setText(mediaInfo.size);

    }

    /**
     * Without the checkbox this reports checked, which makes transcode add no areverse of its own.
     */
    private boolean isRevAudioChecked() {
        CheckBox chkRevAudio = (CheckBox) findViewById(R.id.chk_rev_audio);
        if (chkRevAudio != null) {
            return chkRevAudio.isChecked();
        } else {
            return true;
        }
    }

    /**
     * Returns 0, meaning no flip, when the spinner is missing.
     */
    private Integer getFlipSelection() {
        Integer result = 0;
        Spinner flipSpinner = (Spinner) findViewById(R.id.spinner_flip);
        if (flipSpinner != null) {
            result = flipSpinner.getSelectedItemPosition();
        }
        return result;
    }

    /**
     * Converts quarter turns to degrees, 0 to 270, the form that transcode and the store use.
     */
    private Integer getRotationDegrees() {
        return rotation * 90;
    }

    /**
     * setSeekBarFromSpeed maps speeds back to positions, so the two formulas must change together.
     */
    private float getSpeedFactor() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        float speedFactor = 1;
        if (seekBar != null) {
            Integer pos = seekBar.getProgress();
            // Position 5000 is speed 1. Below it, speed runs linearly from 0.2 at 0 to 1.0. Above
            // it, speed is 10 × (pos − 5000) / 5000 but never below 1, so 7500 is 5.0 and 10000
            // is 10.
            if (pos != 5000) {
                if (pos > 5000) {
                    speedFactor = Math.max(1, 10 * ((float) (pos - 5000) / (float) 5000));
                } else {
                    speedFactor = 0.2f + ((float) pos / 5000.0f) * 0.8f;
                }
            }
        }
        return speedFactor;
    }

    /**
     * Maps slider positions from the 0 to 10000 scale to milliseconds of video and shows start,
     * length and end. With a 60000 ms video and positions 2500 and 7500, start is 15000 ms, end is
     * 45000 ms and length is 30000 ms. The preview seeks to the thumb that moved; if both changed,
     * the left one wins.
     */
    private void setupRangeSlider() {
        RangeSlider rsTime = (RangeSlider) findViewById(R.id.range_slider);
        rsTime.setRangeChangeListener(new RangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeSlider rg, int start, int end) {
                long leftIndexMs = (long) (((double) start / 10000.0) * videoDurationMs);
                long rightIndexMs = (long) (((double) end / 10000) * videoDurationMs);
                long durMs = rightIndexMs - leftIndexMs;

                if (lastLeftIndex != start) {
                    videoView.seekTo((int) leftIndexMs);
                } else if (lastRightIndex != end) {
                    videoView.seekTo((int) rightIndexMs);
                }
                lastLeftIndex = start;
                lastRightIndex = end;
                String startTime = mediaInfo.formatDuration(leftIndexMs);
                TextView t = (TextView) findViewById(R.id.avc_cut_start_time);
                t.setText(startTime);

                startTime = mediaInfo.formatDuration(durMs);
                t = (TextView) findViewById(R.id.avc_cut_duration);
                t.setText(startTime);

                startTime = mediaInfo.formatDuration(rightIndexMs);
                t = (TextView) findViewById(R.id.avc_cut_end_time);
                t.setText(startTime);
            }
        });
    }

    /**
     * Fills the spinner from the resolution array. Its listener writes into progressState, so
     * progressStore and progressState must be set up first, as onCreate does.
     */
    private void setupResolutionSpinner() {
        final Spinner spinner = (Spinner) findViewById(R.id.spinner_resolution);
        final String[] list = getResources().getStringArray(R.array.arr_resolution);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, list);
        spinner.setAdapter(adapter);
        // Index 3 is the default resolution. onItemSelected stores the label text in resolution, where
        // transcode matches it against "240P" to "2160P".
        spinner.setSelection(3);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                progressState.resolution = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Opens the full-screen player on the source file. onActivityResult leaves the target path
     * unchanged for request code 1221.
     */
    private void openPlayer() {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("videofilename", mediaInfo.dataPath);
        startActivityForResult(intent, 1221);
    }

    /**
     * FLAG_NOT_TOUCHABLE stops touches from reaching the activity window while the dialog is open;
     * hideCreateDialog clears it.
     */
    private void showCreateDialog() {
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        postProcDialog = new PostProcDialog(this);
        postProcDialog.show();
    }

    /**
     * Called from the ConvertTask constructor. The first progress maximum is the selection's share
     * of the video in percent: a 15000 ms selection of a 60000 ms video gives 25, and a video of
     * unknown length gives 100. Later steps set their own maximum.
     */
    private void showRenderDialog() {
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressDialog = new ProgressDialog2(this);
        progressDialog.show();
        RangeSlider rsTime = (RangeSlider) findViewById(R.id.range_slider);
        long leftIndexMs = (long) (((double) rsTime.getLeftIndex() / 10000.0) * videoDurationMs);
        long rightIndexMs = (long) (((double) rsTime.getRightIndex() / 10000) * videoDurationMs);
        double totalTime = videoDurationMs > 0 ? (rightIndexMs - leftIndexMs) * 100.0 / videoDurationMs : 100;
        progressDialog.setMaxProgress(totalTime);
    }

    /**
     * Also lets touches reach the activity window again.
     */
    private void hideRenderDialog() {
        progressDialog.hide();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Reloads the saved step and state, puts the controls back to the saved settings, then
     * resumes. STEP_START_EXECUTE goes through startRender again with the saved choices.
     * STEP_DO_IN_BACKGROUND starts a task without touching currentStep. Any later step is copied
     * into currentStep, so runSteps picks up at that step with the saved paths.
     */
    private void tryToRecover() {
        progressStore.loadStep();
        progressState = progressStore.getState();
        Log.i(TAG, "tryToRecover from : " + progressStore.toString());
        setRevAudioChecked(progressState.reverseAudio);
        setRotation(progressState.rotationDegrees / 90);
        setFlipSelection(progressState.flipSelection);
        setSeekBarFromSpeed(progressState.speedFactor);
        selectResolution(progressState.resolution);

        switch (progressState.step) {
            case STEP_START_EXECUTE:
                startRender(
                        progressState.original1,
                        progressState.reversed1,
                        progressState.original2,
                        progressState.reversed2,
                        progressState.inPlace);
                break;

            case STEP_DO_IN_BACKGROUND:
                convertTask = new ConvertTask();
                convertTask.execute("");
                break;

            case STEP_TRANSCODE:
            case STEP_SEGMENT_VIDEO:
            case STEP_REVERSE_SEGMENTS:
            case STEP_CONCAT_SEGMENTS:
            case STEP_POST_PRECESSING:
                currentStep = progressState.step;
                convertTask = new ConvertTask();
                convertTask.execute("");
                break;

            default:
                break;
        }
    }

    /**
     * The flag stops the pipeline at its next check, and cancel stops the ffmpeg command running
     * at that moment.
     */
    public void cancelRender() {
        cancelRequested = true;
        if (convertTask != null) {
            convertTask.cancel();
        }
    }

    /**
     * Sets the static output directory that the next fresh run in doInBackground reads.
     */
    public void setTargetPath(String p) {
        targetPath =p;
    }

    /**
     * Saves the chosen parts together with STEP_START_EXECUTE before any work starts, so a render
     * interrupted even before its first step can be restarted by tryToRecover.
     */
    public void startRender(boolean original1, boolean reversed1, boolean original2, boolean reversed2, boolean inPlace) {
        progressState.original1 = original1;
        progressState.reversed1 = reversed1;
        progressState.original2 = original2;
        progressState.reversed2 = reversed2;
        progressState.inPlace = inPlace;
        progressState.step = CutProgressStep.STEP_START_EXECUTE;
        paused = false;
        progressStore.saveState();

        // A started_compress value still at 1 means the previous render never reached
        // onPostExecute, so it counts as one more failure before the flag is set again for this
        // run.
        SharedPreferences rate = this.getSharedPreferences("apprater_rv", MODE_PRIVATE);
        SharedPreferences.Editor edit = rate.edit();
        if (rate.getInt("started_compress", 0) > 0) {
            int count = rate.getInt("failed_count", 0);
            count++;
            edit.putInt("failed_count", count);
        }
        edit.putInt("started_compress", 1);
        edit.apply();

        // The ConvertTask constructor opens the render dialog, so the task has to be created on
        // the UI thread.
        convertTask = new ConvertTask();
        convertTask.execute("");
    }

    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Returns the new state. Before the first ffmpeg command starts, only the flag changes.
     */
    public boolean togglePause() {
        paused = !paused;
        if (convertTask != null) {
            convertTask.setPaused(paused);
        }
        return paused;
    }

    /**
     * Counterpart of showCreateDialog; it also lets touches reach the window again.
     */
    public void hideCreateDialog() {
        postProcDialog.hide();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Passes a returned location to the target path picker. Request code 1222 gives a directory in
     * the "dir" extra, 1223 and 1224 give a selection whose first path is taken, and 1221, the
     * player, gives nothing. An empty selection shows an error and changes nothing. A path without
     * a trailing separator gets one, so names can be appended to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String strResult = "";
            if (requestCode == 1221) {
                // No change in selected dir path
            } else if (requestCode == 1222) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    strResult = bundle.getString("dir");
                }
            } else if (requestCode == 1224 || requestCode == 1223) {
                List<String> paths = start_activity.extractPaths(this, data);
                if (!paths.isEmpty()) {
                    strResult = paths.get(0);
                }
                if (strResult == null || strResult.isEmpty()) {
                    Toast.makeText(this, R.string.str_file_selection_issue, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (targetPathPicker!=null && !strResult.isEmpty()) {
                // make sure path ends with a slash
                if (strResult.charAt(strResult.length() - 1) != File.separatorChar) {
                    strResult = strResult + File.separator;
                }
                targetPathPicker.setTargetPath(strResult);
            }
        }
    }

    /**
     * Loads the thumbnails off the UI thread and puts them into the placeholder views that
     * onPrepared created with ids starting at 16666. Its count clamp matches the one in
     * onPrepared, so the ids line up.
     */
    private class FrameLoadTask extends AsyncTask<Integer, Void, Integer> {
        int frameCount=0;
        ArrayList<Bitmap> frames = null;

        @Override
        protected Integer doInBackground(Integer... params) {
            frameCount = params[0];
            if (frameCount < 1 || frameCount > 100) {
                frameCount = 8;
            }
            frames = extractFrames(frameCount);
            // A null list means the retriever failed, and the placeholders stay.
            if (frames == null) {
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (frames==null) return;
            LinearLayout.LayoutParams lp;
            Bitmap frm;
            // Each view takes the exact size of its bitmap. Views past the end of a shorter list
            // keep the placeholder image.
            for (int i = 0; i < frames.size(); i++) {
                ImageView iv = (ImageView) findViewById(16666 + i);
                if (iv != null) {
                    frm = frames.get(i);
                    lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
                    lp.gravity=Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                    lp.height=frm.getHeight();
                    lp.width=frm.getWidth();
                    iv.setLayoutParams(lp);
                    iv.setMaxHeight(frm.getHeight());
                    iv.setMaxWidth(frm.getWidth());
                    iv.setMinimumHeight(frm.getHeight());
                    iv.setMinimumWidth(frm.getWidth());
                    iv.setAdjustViewBounds(true);
                    iv.setImageBitmap(frames.get(i));
                }
            }
        }
    }

    /**
     * Returns to the file manager screen or to video selection, depending on where this activity
     * was started from. CLEAR_TOP removes the activities above the target in the task, and finish
     * ends this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = null;
        if (fromFileManager) {
            intent = new Intent(this, start_activity.class);
            intent.putExtra("gotofilemanager", true);
        } else {
            intent = new Intent(this, SelectVideoActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        super.onBackPressed();
        startActivity(intent);
        finish();
    }

    /**
     * Order matters here. progressStore and progressState are set before setupResolutionSpinner
     * installs a listener that writes into them, and tryToRecover runs after the controls are set
     * up so it can restore them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut2);
        Log.i("VideoView", "In on create");

        this.adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        this.adView.loadAd(adRequest);

        interstitialAd = new InterstitialAdManager(this, "ReverseVideo.VideoCutActivity", R.string.add_interstitial_id);
        interstitialAd.setInterval(100);

        progressStore = new CutProgressStore(this);
        progressState = progressStore.getState();
        targetPath= progressStore.getPreference("target_path", "");

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while it is held.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        // These defaults stay on screen when the path comes from a retained instance, which
        // carries only the path.
        mediaInfo.resolution = "0x0";
        mediaInfo.duration = "00:00";
        mediaInfo.size = "0B";

        videoView = (FastVideoView) findViewById(R.id.cv_fastvideo);

        // Not null after a configuration change, when onRetainNonConfigurationInstance has passed
        // the path across. In that case the launching intent's extras are not read.
        NameHolder data = (NameHolder) getLastNonConfigurationInstance();
        boolean tryRecovery = false;
        if (data != null) {
            mediaInfo.dataPath = data.getName();
        } else {
            Bundle info = getIntent().getExtras();
            mediaInfo.dataPath = info.getString("videofilename");
            mediaInfo.resolution = info.getString("videoresolution");
            mediaInfo.size = info.getString("videosize");
            mediaInfo.duration = info.getString("videoduration");
            fromFileManager = info.getBoolean("fromfilemanager", false);
            tryRecovery = info.getBoolean("tryrecovery", false);
        }
        videoView.setVideoPath(mediaInfo.dataPath);
        // Moves the preview to 100 ms so a frame shows before playback.
        videoView.seekTo(100);
        videoView.setDefaultMediaController(this);

        final ImageView overlay = (ImageView) findViewById(R.id.avc_hidden_overlay);
        overlay.setClickable(true);

        // The first tap hides the play button and the overlay and starts playback. The listener
        // removes itself, so this happens only once.
        overlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView playButton = (ImageView) findViewById(R.id.avc_play_button);
                playButton.setVisibility(View.GONE);
                overlay.setVisibility(View.GONE);
                v.setOnClickListener(null);
                videoView.start();
            }
        });

        ImageButton ibSettings = (ImageButton) findViewById(R.id.ib_settings);
        // The picker is created on first use and kept, because onActivityResult hands it the path
        // the user picks.
        ibSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (targetPathPicker==null) {
                    targetPathPicker= new TargetPathPicker();
                }
                targetPathPicker.start(VideoCutActivity.this);
            }
        });

        TextView tvFullScreen = (TextView) findViewById(R.id.avc_fullscreen);
        tvFullScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPlayer();
            }
        });

        setupRangeSlider();

        Button btnInc = (Button) findViewById(R.id.btn_inc_rot);
        btnInc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setRotation(rotation + 1);
            }

        });

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button btnCreate = (Button) findViewById(R.id.btn_create);
        btnCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                showCreateDialog();
            }
        });

        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Shows the speed with two decimals; position 7500, for example, shows 5.00.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                TextView tv = (TextView) findViewById(R.id.tv_speed);
                tv.setText(String.format("%.2f", getSpeedFactor()));
            }
        });

        showMediaInfo();
        setupResolutionSpinner();

        // Set only when the launching intent asks for it and no retained instance exists.
        if (tryRecovery) {
            tryToRecover();
        }

        // Once the video is prepared: stores its duration, shows it as end time and length, sizes
        // the preview, and lays out placeholder thumbnails to fill the slider width. With a 1000 ×
        // 100 px slider and a 1920 × 1080 video, each thumbnail is 177 px wide and the count is
        // 1000 / 177.8, truncated to 5, plus 1, which gives 6.
        videoView
                .setOnPreparedListener(new FastVideoView.OnPreparedListener() {
                    @Override
                    public void onPrepared() {
                        videoDurationMs = videoView.getDuration();
                        String str = mediaInfo.formatDuration(videoDurationMs);
                        TextView t = (TextView) findViewById(R.id.avc_cut_end_time);
                        t.setText(str);
                        t = (TextView) findViewById(R.id.avc_cut_duration);
                        t.setText(str);

                        MediaPlayer mp = videoView.getMediaPlayer();
                        final double videoWidth = mp.getVideoWidth();
                        double videoHeight = mp.getVideoHeight();
                        // A height of 0 or 1 is treated as 1, so the ratio never divides by zero.
                        if (videoHeight <= 1) {
                            videoHeight = 1;
                        }
                        final double aspectRatio = videoWidth / videoHeight;

                        RangeSlider rg = (RangeSlider) findViewById(R.id.range_slider);
                        int w = rg.getWidth();
                        int h = rg.getHeight();
                        frameHeight = h;
                        frameWidth = (int) (((double) h) * aspectRatio);
                        int frameCount = (int) (((double) w) / (((double) h) * aspectRatio)) + 1;

                        // A video width of 0 makes the ratio 0. The division then gives infinity,
                        // the int cast gives Integer.MAX_VALUE and adding 1 wraps to a negative
                        // number, so 8 is used.
                        if (frameCount < 1 || frameCount > 100) {
                            frameCount = 8;
                        }

                        FastVideoView vv = (FastVideoView) findViewById(R.id.cv_fastvideo);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vv.getLayoutParams();
                        // Landscape video fills its parent's width; any other video fills its
                        // parent's height.
                        if (videoWidth > videoHeight) {
                            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        } else {
                            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        }

                        Bitmap defaultBmp = BitmapFactory.decodeResource(getResources(), R.drawable.video_dummy_150);

                        LinearLayout ll = (LinearLayout) findViewById(R.id.cv_ll_range);
                        ImageView iv;
                        for (int i = 0; i < frameCount; i++) {
                            iv = new ImageView(VideoCutActivity.this);
                            iv.setLayoutParams(new android.view.ViewGroup.LayoutParams(frameWidth, frameHeight));
                            iv.setAdjustViewBounds(true);
                            iv.setImageBitmap(defaultBmp);
                            // FrameLoadTask finds each placeholder again through this id.
                            iv.setId(16666 + i);
                            ll.addView(iv);
                        }

                        new FrameLoadTask().execute(frameCount);
                    }
                });
    }

    /**
     * Only the source path survives a configuration change; onCreate reads it back through
     * getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return new NameHolder(mediaInfo.dataPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released here and acquired in onResume, so every acquire is matched by one release.
        wakeLock.release();

        Log.i("VideoView", "In on pause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    /**
     * Runs the render pipeline on a background thread, and its constructor opens the render
     * dialog. ffmpeg holds the instance for the command running now, so cancel and setPaused act
     * on that command and do nothing before the first one starts.
     */
    @SuppressLint("NewApi") private class ConvertTask extends AsyncTask<Object, Void, Void> {
        String inputPath = null;
        String extension = null;
        FFmpeg ffmpeg = null;

        public ConvertTask() {
            showRenderDialog();
        }

        public void cancel() {
            if (ffmpeg != null) {
                ffmpeg.cancelRender();
            }
        }

        public void setPaused(boolean pausedState) {
            if (ffmpeg == null) {
                return;
            }
            if (pausedState) {
                ffmpeg.pauseRender();
            } else {
                ffmpeg.resumeRender();
            }
        }

        /**
         * Builds one ffmpeg command that joins the files in fileList, in list order, into
         * concat_NNN.mp4 in path, where NNN is batchNo in three digits. For two inputs the filter
         * is [0:v][0:a][1:v][1:a]concat=n=2:v=1:a=1[v][a], and its outputs are mapped to the file,
         * so every input needs a video stream and an audio stream. The progress maximum is 100 per
         * input, doubled when hasMultiplePasses is false.
         */
        private String buildConcatCommand(String path, List<String> fileList, int batchNo) {
            String outputName = String.format("concat_%03d.mp4", batchNo);
            int cnt = 0;
            String command = "";
            String input = "";
            for (String name : fileList) {
                input = input + " -i " + new File(path + "/" + name).getAbsolutePath();
                command = command + "[" + cnt + ":v][" + cnt + ":a]";
                cnt++;
            }

            double passes = hasMultiplePasses() ? 1 : 2;
            progressDialog.setMaxProgress(100 * cnt * passes);
            command = command + "concat=n=" + cnt + ":v=1:a=1[v][a] ";
            input = input + " -filter_complex ";
            command = input + command;

            command = command + encodeOptions + bitrateOption + " -map [v] -map [a] " + path + "/" + outputName;
            return command;
        }

        /**
         * Plans a tree of concat commands over the reverse_ files of fileList, kept in list order.
         * Each round joins groups of at most maxConcatCount, and the outputs form the next round
         * until one file is left. With a limit of 8 and 20 files, round one makes concat_000 to
         * concat_002 from groups of 8, 8 and 4, and round two joins those into concat_003, which
         * goes into resultFileName[0]. The returned list alternates a command with its
         * comma-joined inputs. With one file or none, no commands are returned and resultFileName
         * is untouched.
         */
        private List<String> buildReverseBatches(String path, List<String> fileList, String[] resultFileName) {
            List<String> result = new ArrayList<>();
            String outputFile = "";
            String outputName;
            int cnt;
            // pass numbers the outputs across all rounds, so no batch overwrites another.
            int pass = 0;
            List<String> currentFileList, batchFileList = new ArrayList<>(), reverseFiles = new ArrayList<>(), nextRoundFiles = new ArrayList<>();

            for (String name : fileList) {
                if (name.startsWith("reverse_")) {
                    reverseFiles.add(name);
                }
            }
            currentFileList = reverseFiles;

            while (currentFileList.size() > 1) {
                batchFileList.clear();
                cnt = 0;
                for (String name : currentFileList) {
                    batchFileList.add(name);
                    cnt++;
                    if (cnt >= maxConcatCount) {
                        outputName = String.format("concat_%03d.mp4", pass);
                        result.add(buildConcatCommand(path, batchFileList, pass));
                        // Each command is followed by a comma-joined list of its inputs. The
                        // caller runs the commands and deletes the files in the lists that follow
                        // them, so each later round's inputs are removed once they have been merged.
                        result.add(TextUtils.join(",", batchFileList));
                        // The same name buildConcatCommand just used, since both take pass.
                        nextRoundFiles.add(outputName);

                        outputFile = outputName;
                        pass++;
                        batchFileList.clear();
                        cnt = 0;
                    }
                }

                if (!batchFileList.isEmpty()) {
                    outputName = String.format("concat_%03d.mp4", pass);
                    result.add(buildConcatCommand(path, batchFileList, pass));
                    result.add(TextUtils.join(",", batchFileList));
                    nextRoundFiles.add(outputName);
                    outputFile = outputName;
                    pass++;
                }
                // A copy, because nextRoundFiles is cleared for the next round.
                currentFileList = new ArrayList<String>(nextRoundFiles);
                nextRoundFiles.clear();
            }
            if (!outputFile.isEmpty()) {
                resultFileName[0] = outputFile;
            }
            return result;
        }

        /**
         * Splits cutPath into segments of durationInSec seconds, named split_video000.mp4,
         * split_video001.mp4 and so on, in the segment directory. Locale.US keeps a decimal point,
         * so 1.5 becomes 1.500000 in any locale. The directory is made with mkdir, which creates
         * only the last level.
         */
        private void segmentVideo(Float durationInSec) {
            progressDialog.setPass(3, R.string.segmenting_video);
            progressDialog.setMaxProgress(100);
            progressState.step = CutProgressStep.STEP_SEGMENT_VIDEO;
            progressStore.saveState();

            String outDirectory = getSegmentDirectory(VideoCutActivity.this);
            String str = String.format(Locale.US, "%f", durationInSec);
            File dir = new File(outDirectory);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File dest = new File(dir, "split_video%03d.mp4");

            // -g 9, -sc_threshold 0 and the forced key frames control where key frames fall, and
            // the segment muxer splits at key frames.
            String command = "-i " + progressState.cutPath +
                    " -vcodec libx264 -acodec aac " + encodeOptions +
                    bitrateOption + " -crf 22 -map 0 -segment_time " + str +
                    " -g 9 -sc_threshold 0 -force_key_frames expr:gte(t,n_forced*6) -f segment " + dest.getAbsolutePath();

            runFfmpeg(command, progressState.outputPath, progressState.outputPath);
            // deleteVideoFile is then called on outputPath, before postProcess writes that file.
            start_activity.deleteVideoFile(VideoCutActivity.this, progressState.outputPath);
        }

        /**
         * Reverses the video and audio of each split file into a reverse_ file with the same
         * number, and deletes the split file once that is done, so a resumed step finds only the
         * files still left. The dialog runs from 50 to 75: with four files it moves 6.25 per file,
         * and it is set back to 0 at the end.
         */
        private void reverseSegments() {
            progressDialog.setPass(4, R.string.reversing_video);
            progressDialog.setForcedProgress(50);
            progressState.step = CutProgressStep.STEP_REVERSE_SEGMENTS;
            progressStore.saveState();
            String reversePrefix = "reverse_video";
            String outDirectory = getSegmentDirectory(VideoCutActivity.this);

            File dir = new File(outDirectory);
            File[] inputFiles = dir.listFiles();
            if (inputFiles == null || inputFiles.length < 1) {
                return;
            }
            // listFiles gives no set order; sorted by name, index i follows the split order.
            Arrays.sort(inputFiles);
            File outputFile;
            String inputPath;
            dir = new File(outDirectory);
            double stepPercent = 0;

            for (int i = 0; i < inputFiles.length; i++) {
                // Only split files are left to reverse; a resumed step also finds the reversed
                // ones. reverse_video takes the split file's number, and concatSegments relies on
                // these numbers for its ordering.
                if (!inputFiles[i].getName().startsWith("split_video")) {
                    continue;
                }
                outputFile = new File(dir, inputFiles[i].getName().replace("split_video", reversePrefix));
                inputPath = inputFiles[i].getAbsolutePath();
                runFfmpeg("-i " + inputPath
                                + " -vf reverse -af areverse -y " + encodeOptions + bitrateOption + outputFile.getAbsolutePath(),
                        "", "");
                // The share is taken over every file in the directory, reverse_ files included, so
                // on a resumed step the dialog can end below 75.
                stepPercent = ((i + 1) / (double) inputFiles.length) * 25.0;
                progressDialog.setForcedProgress(50 + stepPercent);

                inputFiles[i].delete();
            }
            progressDialog.setForcedProgress(0);
        }

        /**
         * Joins the reverse_ files into reversedPath in descending name order. Each segment is
         * already reversed, so putting the segments last to first reverses the whole clip:
         * segments 000, 001 and 002 go in as 002, 001 and 000.
         */
        private void concatSegments() {
            progressDialog.setPass(5, R.string.concating_video);
            progressState.step = CutProgressStep.STEP_CONCAT_SEGMENTS;
            progressStore.saveState();

            String outDirectory = getSegmentDirectory(VideoCutActivity.this);

            File dir = new File(outDirectory);
            // With no files, nothing is written to reversedPath.
            if (dir.list() == null || dir.list().length < 1) {
                return;
            }
            List<String> fileList = Arrays.asList(dir.list());
            Collections.sort(fileList, Collections.reverseOrder());
            int inputFileCount = fileList.size();

            String concatFilter = "";
            int cnt = 0;
            String command = "";
            String input = "";
            for (String name : fileList) {
                if (name.startsWith("reverse_")) {
                    input = input + " -i " + new File(dir.getAbsolutePath() + "/" + name).getAbsolutePath();
                    concatFilter = concatFilter + "[" + cnt + ":v][" + cnt + ":a]";
                    cnt++;
                }
            }
            // Only reverse_ files count as inputs; any other names are left out of the command.
            inputFileCount = cnt;
            dir = new File(outDirectory);

            double passes = hasMultiplePasses() ? 1 : 2;
            progressDialog.setMaxProgress(100 * inputFileCount * passes);

            // Up to maxConcatCount reversed segments are joined by one concat filter straight into
            // reversedPath. More segments go through buildReverseBatches, and the last batch output
            // is moved to reversedPath.
            if (inputFileCount > maxConcatCount) {
                String[] outputFileName = new String[1];
                outputFileName[0] = "";

                List<String> concatBatches = buildReverseBatches(dir.getAbsolutePath(), fileList, outputFileName);
                for (String cmd : concatBatches) {
                    // Entries containing filter_complex are commands; the others are comma lists
                    // of the inputs just merged.
                    if (cmd.contains("filter_complex")) {
                        runFfmpeg(cmd, "", "");
                    } else {
                        // The reversed segments stay until the segment folder is cleaned, so that a
                        // resumed concat step can join them again from the first batch.
                        List<String> files = new ArrayList<String>(Arrays.asList(cmd.split(",")));
                        for (String fn : files) {
                            File fr = new File(dir.getAbsolutePath() + "/" + fn);
                            if (!fn.startsWith("reverse_")) {
                                fr.delete();
                            }
                        }
                    }
                }
                // Stays empty when buildReverseBatches planned no command, and then nothing is
                // moved.
                if (!outputFileName[0].isEmpty()) {
                    Log.i(TAG, "Moving from " + dir.getAbsolutePath() + "/" + outputFileName[0] + " to " + progressState.reversedPath);
                    VideoFileUtils.moveFile(dir.getAbsolutePath() + "/" + outputFileName[0], progressState.reversedPath);
                }
            } else {
                concatFilter = concatFilter + "concat=n=" + inputFileCount + ":v=1:a=1[v][a] ";
                command = input + " -filter_complex " + concatFilter;
                command = command + encodeOptions + bitrateOption + " -map [v] -map [a] " + progressState.reversedPath;
                runFfmpeg(command,
                        "", "");
            }
        }

        /**
         * Runs one ffmpeg command. A new FFmpeg is stored in ffmpeg first, so cancel and pause
         * reach it. input and output go to runWithReplacements together with the command, and
         * progress is written to a file in the cache directory. If the native library cannot be
         * linked, a toast is shown on the UI thread and the pipeline carries on.
         */
        private void runFfmpeg(String command, String input, String output) {
            Log.i(TAG, "CMD : " + command);
            String progressFile = getApplicationContext().getCacheDir() + File.separator + "render_progress.txt";
            Log.i(TAG, "progress-file: " + progressFile);
            try {
                ffmpeg = new FFmpeg();
                FFmpeg.setProgressFilePath(progressFile);
                ffmpeg.runWithReplacements(command, input, output);
            } catch (UnsatisfiedLinkError errLink) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoCutActivity.this, R.string.str_oh_noo, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * False only when there is no pre or post part and exactly one clip is requested: exactly
         * one of reversed1 and reversed2 with no original, or exactly one of original1 and
         * original2 with nothing reversed. Those are the cases postProcess handles by moving a
         * file. For example, reversed1 alone gives false, and reversed1 with original1 gives true.
         */
        private boolean hasMultiplePasses() {
            if (!progressState.postPath.isEmpty() || !progressState.prePath.isEmpty()) {
                return true;
            }
            if (progressState.reversed1 != progressState.reversed2 &&
                    !progressState.original1 && !progressState.original2) {
                return false;
            }
            if (progressState.original1 != progressState.original2 &&
                    !progressState.reversed1 && !progressState.reversed2) {
                return false;
            }
            return true;
        }

        /**
         * Produces outputPath, either by moving the single clip that was made or by joining all
         * the requested parts with one concat filter.
         */
        private void postProcess() {
            progressState.step = CutProgressStep.STEP_POST_PRECESSING;
            progressStore.saveState();
            if (progressState.postPath.isEmpty() && progressState.prePath.isEmpty()) {
                // When no pre or post part exists, only one file is produced and it is moved to
                // the final path instead of being concatenated. With exactly one of
                // reversed1/reversed2 set, that file is the reversed clip. With exactly one of
                // original1/original2 set, it is the cut clip.
                if (progressState.reversed1 != progressState.reversed2 &&
                        !progressState.original1 && !progressState.original2) {
                    Log.i(TAG, "Moving rev file " + progressState.reversedPath + " to " + progressState.outputPath);
                    VideoFileUtils.moveFile(progressState.reversedPath, progressState.outputPath);
                    return;
                }
                if (progressState.original1 != progressState.original2 &&
                        !progressState.reversed1 && !progressState.reversed2) {
                    Log.i(TAG, "Moving cut file " + progressState.cutPath + " to " + progressState.outputPath);
                    VideoFileUtils.moveFile(progressState.cutPath, progressState.outputPath);
                    return;
                }
            }

            progressDialog.setPass(6, R.string.concating_video);

            // Join order: the pre part, then the cut clip if original1, then the reversed clip if
            // reversed1, then the cut clip if original2, then the reversed clip if reversed2, then
            // the post part.
            ArrayList<String> concatList = new ArrayList<>();

            if (!progressState.prePath.isEmpty()) {
                concatList.add(progressState.prePath);
            }

            if (progressState.original1) {
                concatList.add(progressState.cutPath);
            }

            if (progressState.reversed1) {
                concatList.add(progressState.reversedPath);
            }

            if (progressState.original2) {
                concatList.add(progressState.cutPath);
            }

            if (progressState.reversed2) {
                concatList.add(progressState.reversedPath);
            }

            if (!progressState.postPath.isEmpty()) {
                concatList.add(progressState.postPath);
            }

            String command = "";

            int inputFileCount = 0;
            String concatFilter = "";
            String input = "";
            // Input k gets the stream labels [k:v][k:a]; with pre, cut, reversed and post parts
            // this makes concat=n=4.
            for (String path : concatList) {
                input = input + " -i " + new File(path).getAbsolutePath();
                concatFilter = concatFilter + "[" + inputFileCount + ":v][" + inputFileCount + ":a]";
                inputFileCount++;
            }

            // One pass here, so the maximum is 100 per joined file.
            double passes = 1;
            progressDialog.setMaxProgress(100 * inputFileCount * passes);
            concatFilter = concatFilter + "concat=n=" + inputFileCount + ":v=1:a=1[v][a] ";
            command = input + " -filter_complex " + concatFilter;
            command = command + encodeOptions + bitrateOption + " -map [v] -map [a] " + progressState.outputPath;
            runFfmpeg(command,
                    "", "");
        }

        /**
         * A fresh run builds unique paths in the target or default directory for the output, cut
         * and reversed files, plus pre and post files with inPlace. It saves them, then runs
         * transcode, segmentVideo, reverseSegments, concatSegments and postProcess in that order.
         * A resumed run goes to runSteps instead.
         */
        @Override
        protected Void doInBackground(Object... params) {

            /**********************************
             STEP 1 : PREPARE OUTPUT PATH
             **********************************/
            inputPath = mediaInfo.dataPath;
            // The extension is always mp4.
            extension = "mp4";

            if (inputPath == null) {
                Toast.makeText(getApplicationContext(), "Something went terribly wrong. Plese try again.", Toast.LENGTH_LONG).show();
            }

            // currentStep is static and is only set by tryToRecover. STEP_NONE means a fresh run;
            // a resumed run keeps the stored paths, where the earlier steps left their files.
            if (currentStep != CutProgressStep.STEP_NONE) {
                return runSteps();
            }

            String outputDir = targetPath;
            if (outputDir.isEmpty()) {
                outputDir = VideoFileUtils.getOutputDirectory(VideoCutActivity.this);
            }
            progressState.outputPath = VideoFileUtils.buildUniqueOutputPath(inputPath, extension, null, outputDir);
            progressState.cutPath = VideoFileUtils.buildUniqueOutputPath(inputPath, extension, "cut", outputDir);
            progressState.reversedPath = VideoFileUtils.buildUniqueOutputPath(inputPath, extension, "rev", outputDir);
            // inPlace adds a pre part before the cut and a post part after it, rendered without
            // reversal and joined in postProcess.
            if (progressState.inPlace) {
                progressState.prePath = VideoFileUtils.buildUniqueOutputPath(inputPath, extension, "pre", outputDir);
                progressState.postPath = VideoFileUtils.buildUniqueOutputPath(inputPath, extension, "post", outputDir);
            }
            progressState.sourcePath = inputPath;

            Log.e(TAG, "out:" + progressState.outputPath + " rev:" + progressState.reversedPath + " cut:" + progressState.cutPath +
                    " pre:" + progressState.prePath + " post:" + progressState.postPath);

            String fldr = getResources().getString(R.string.folder_name);
            File folder = new File(outputDir + fldr + "/");
            // Only the last level is created, and nothing is created when there is no output
            // directory.
            if (!folder.exists() && !outputDir.isEmpty()) {
                folder.mkdir();
            }
            String folderExistBool = folder.exists() ? "SUCCESS" : "FAILED";
            String folderWritableBool = folder.canWrite() ? "WRITEABLE" : "UN-Writeable !";
            // Saved after all the paths are set, so a later resume reads the full set.
            progressState.step = CutProgressStep.STEP_DO_IN_BACKGROUND;
            progressStore.saveState();

            Log.e(TAG, "MKDIR done. " + outputDir + " Exist : " + folderExistBool + " writeable : " + folderWritableBool);

            /**********************************
             STEP 2 : TRANSCODE THE FILE
             **********************************/
            transcode();

            /**********************************
             STEP 3 : PREPARE SEGMENT FOLDER
             **********************************/
            deleteRecursive(VideoCutActivity.this, null);

            /**********************************
             STEP 4 : SEGMENT VIDEO FILE
             **********************************/
            segmentVideo(segmentTime);

            /**********************************
             STEP 5 : REVERSE THOSE SEGMENTS
             **********************************/
            if (!cancelRequested) {
                reverseSegments();

                /**********************************
                 STEP 6 : CONCAT SEGMENTS
                 **********************************/
                if (!cancelRequested) {
                    concatSegments();

                    /**********************************
                     STEP 7 : ANY POST PROCESSING
                     **********************************/
                    if (!cancelRequested) {
                        postProcess();
                    }
                }
            }

            /**********************************
             STEP LAST : Cleanup
             **********************************/
            deleteRecursive(VideoCutActivity.this, null);
            return null;
        }

        /**
         * The cases have no break, so resuming at a step runs that step and then the later ones.
         * After segmenting, reversing or concatenating, a cancel request clears the segment
         * directory and stops. STEP_TRANSCODE and STEP_DO_IN_BACKGROUND both redo the whole
         * pipeline with the saved paths.
         */
        Void runSteps() {
            /**********************************
             Recover based on recorded step
             **********************************/
            switch (currentStep) {
                case STEP_TRANSCODE:
                case STEP_DO_IN_BACKGROUND:
                    /**********************************
                     STEP 2 : TRANSCODE THE FILE
                     **********************************/
                    transcode();

                    /**********************************
                     STEP 3 : PREPARE SEGMENT FOLDER
                     **********************************/
                    deleteRecursive(VideoCutActivity.this, null);

                case STEP_SEGMENT_VIDEO:
                    /**********************************
                     STEP 4 : SEGMENT VIDEO FILE
                     **********************************/
                    segmentVideo(segmentTime);

                    if (cancelRequested) {
                        /**********************************
                         Clean segment folder
                         **********************************/
                        deleteRecursive(VideoCutActivity.this, null);
                        return null;
                    }

                case STEP_REVERSE_SEGMENTS:
                    /**********************************
                     STEP 5 : REVERSE THOSE SEGMENTS
                     **********************************/
                    reverseSegments();

                    if (cancelRequested) {
                        /**********************************
                         Clean segment folder
                         **********************************/
                        deleteRecursive(VideoCutActivity.this, null);
                        return null;
                    }

                case STEP_CONCAT_SEGMENTS:
                    /**********************************
                     STEP 6 : Delete target(to be) file 1st
                     **********************************/
                    start_activity.deleteVideoFile(VideoCutActivity.this, progressState.reversedPath);

                    /**********************************
                     STEP 6 : CONCAT SEGMENTS
                     **********************************/
                    concatSegments();

                    if (cancelRequested) {
                        /**********************************
                         Clean segment folder
                         **********************************/
                        deleteRecursive(VideoCutActivity.this, null);
                        return null;
                    }

                case STEP_POST_PRECESSING:
                    /**********************************
                     STEP 7 : ANY POST PROCESSING
                     **********************************/
                    postProcess();

                    /**********************************
                     STEP 8 : Clean segment folder
                     **********************************/
                    deleteRecursive(VideoCutActivity.this, null);
            }

            return null;
        }

        /**
         * Renders the selected range into cutPath with the chosen resolution, rotation, flip,
         * speed and audio handling. With inPlace it also renders the part before the selection
         * into prePath and the part after it into postPath, using only scale, rotation and flip. A
         * part that is not rendered has its path cleared, which tells hasMultiplePasses and
         * postProcess that there is no such part.
         */
        protected void transcode() {
            try {
                // Portrait when the resolution string reads as a width below its height, such as
                // 1080x1920. A string without an x, or with parts that are not numbers, leaves the
                // flag as it is.
                String[] n = mediaInfo.resolution.split("x");
                if (n.length > 1) {
                    try {
                        if (Integer.parseInt(n[0]) < Integer.parseInt(n[1])) {
                            portraitVideo = true;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // tryToRecover reads the render settings back from these same fields.
            progressState.reverseAudio = isRevAudioChecked();
            progressState.rotationDegrees = getRotationDegrees();
            progressState.flipSelection = getFlipSelection();
            progressState.speedFactor = getSpeedFactor();
            progressState.resolution = ((Spinner) findViewById(R.id.spinner_resolution)).getSelectedItem().toString();
            progressState.step = CutProgressStep.STEP_TRANSCODE;
            progressStore.saveState();

            // A label missing from the table adds no scale filter and keeps the bitrate as it was.
            String scale = "";
            if (portraitVideo) {
                switch (progressState.resolution) {
                    case "240P":
                        scale = ",scale=240x352";
                        bitrateOption = " -vb 8MB ";
                        break;
                    case "360P":
                        scale = ",scale=360x480";
                        bitrateOption = " -vb 8MB ";
                        break;
                    case "480P":
                        scale = ",scale=480x640";
                        bitrateOption = " -vb 8MB ";
                        break;
                    case "720P":
                        scale = ",scale=720x1280";
                        bitrateOption = " -vb 12MB ";
                        break;
                    case "1080P":
                        scale = ",scale=1080x1920";
                        bitrateOption = " -vb 12MB ";
                        break;
                    case "1440P":
                        scale = ",scale=1440x2560";
                        bitrateOption = " -vb 16MB ";
                        break;
                    case "2160P":
                        scale = ",scale=2160x3840";
                        bitrateOption = " -vb 21MB ";
                        break;
                    default:
                        break;
                }
            } else {
                switch (progressState.resolution) {
                    case "240P":
                        scale = ",scale=352x240";
                        bitrateOption = " -vb 8MB ";
                        break;
                    case "360P":
                        scale = ",scale=480x360";
                        bitrateOption = " -vb 8MB ";
                        break;
                    case "480P":
                        scale = ",scale=640x480";
                        bitrateOption = " -vb 8MB ";
                        break;
                    case "720P":
                        scale = ",scale=1280x720";
                        bitrateOption = " -vb 16MB ";
                        break;
                    case "1080P":
                        scale = ",scale=1920x1080";
                        bitrateOption = " -vb 16MB ";
                        break;
                    case "1440P":
                        scale = ",scale=2560x1440";
                        bitrateOption = " -vb 21MB ";
                        break;
                    case "2160P":
                        scale = ",scale=3840x2160";
                        bitrateOption = " -vb 21MB ";
                        break;
                    default:
                        break;
                }
            }

            RangeSlider rg = (RangeSlider) findViewById(R.id.range_slider);
            String trimStart = "";
            String trimEndReverse = "";
            int workSteps = 1;
            // A slider at 0 and 10000 means no trimming. Each extra pre or post part requested
            // through inPlace adds one to workSteps, which scales the progress maximum.
            if (rg.getLeftIndex() > 0) {
                long leftIndexMs = (long) (((double) rg.getLeftIndex() / 10000.0) * videoDurationMs);
                String startTime = mediaInfo.formatDuration(leftIndexMs);
                trimStart = " -ss " + startTime + " ";
                // The pre part runs from the start of the video to the selection's start, so only
                // -to is set for it.
                if (progressState.inPlace) {
                    trimEndReverse = " -to " + startTime + " ";
                    workSteps = 2;
                } else {
                    trimEndReverse = "";
                }
            }
            String trimEnd = "";
            String trimStartReverse = "";
            if (rg.getRightIndex() < 10000) {
                long leftIndexMs = (long) (((double) rg.getLeftIndex() / 10000.0) * videoDurationMs);
                long rightIndexMs = (long) (((double) rg.getRightIndex() / 10000) * videoDurationMs);
                // -ss before -i seeks the input, and output timestamps then start at zero. So -to
                // must be the length of the selection, not its end. With a selection from 10000 ms
                // to 25000 ms, this gives -ss at 10 s and -to at 15 s. The post part starts at the
                // selection's end, 25 s.
                String endTime = mediaInfo.formatDuration(rightIndexMs - leftIndexMs);
                trimEnd = " -to " + endTime + " ";
                if (progressState.inPlace) {
                    // The post part starts at the selection's end and runs to the end of the
                    // video.
                    trimStartReverse = " -ss " + mediaInfo.formatDuration(rightIndexMs) + " ";
                    // With both ends trimmed and inPlace set, workSteps reaches 3: the cut, pre
                    // and post parts.
                    workSteps = 1 + workSteps;
                } else {
                    trimStartReverse = "";
                }
            }

            String rotate = "";
            // transpose=1 turns 90° clockwise and transpose=2 turns 90° counterclockwise, so 270
            // uses one counterclockwise turn and 180 uses two clockwise turns.
            if (progressState.rotationDegrees == 90) {
                rotate = ",transpose=1";
            } else if (progressState.rotationDegrees == 180) {
                rotate = ",transpose=1,transpose=1";
            } else if (progressState.rotationDegrees == 270) {
                rotate = ",transpose=2";
            }

            String flip = "";
            if (progressState.flipSelection == 1) {
                flip = ",vflip";
            } else if (progressState.flipSelection == 2) {
                flip = ",hflip";
            }

            String audioFilter = "";
            String videoFilter = "";
            // At speed 1, or 0, no tempo or PTS filter is added.
            if (progressState.speedFactor != 0 && progressState.speedFactor != 1) {
                double maxProgress = progressDialog.getMaxProgress();
                progressDialog.setMaxProgress(maxProgress / progressState.speedFactor);
                float remainingTempo = progressState.speedFactor;
                String atempoChain = "";
                if (progressState.speedFactor > 1) {
                    // Splits the tempo into stages between 0.5 and 2 each. Speed 5 gives
                    // atempo=2.0,atempo=2.0,atempo=1.250000, and speed 0.2 gives
                    // atempo=0.5,atempo=0.5,atempo=0.800000; each chain multiplies out to the
                    // speed.
                    while (remainingTempo > 2) {
                        remainingTempo = remainingTempo / 2;
                        atempoChain = atempoChain + ",atempo=2.0";
                    }
                    atempoChain = atempoChain + String.format(Locale.US, ",atempo=%f", remainingTempo);
                } else {
                    while (remainingTempo < 0.5f) {
                        remainingTempo = remainingTempo * 2;
                        atempoChain = atempoChain + ",atempo=0.5";
                    }
                    atempoChain = atempoChain + String.format(Locale.US, ",atempo=%f", remainingTempo);
                }
                // Drops the leading comma.
                audioFilter = " -af " + atempoChain.substring(1);

                // From here on, speedFactor holds the PTS multiplier rather than the speed, for
                // example 0.2 for speed 5. The next saveState stores that value, and tryToRecover
                // feeds it back into setSeekBarFromSpeed.
                progressState.speedFactor = 1 / progressState.speedFactor;
                // A PTS multiplier below 1 plays the video faster, so speed 5 writes
                // setpts=0.200000*PTS.
                videoFilter = String.format(Locale.US, ",setpts=%f*PTS", progressState.speedFactor);
            }

            String audioMode = "";
            // With the checkbox unchecked, the audio is reversed here, and reverseSegments then
            // reverses each segment's audio again. ffmpeg keeps only the last -af, so a tempo
            // chain takes areverse as one more filter.
            if (!progressState.reverseAudio) {
                audioMode = audioFilter.isEmpty() ? " -af areverse" : ",areverse";
            }

            progressDialog.setPass(0, R.string.seeking_video);
            // 100 per rendered part, so 300 when the pre and post parts are rendered as well.
            progressDialog.setMaxProgress(100.0f * workSteps);
            String filter = "-vf ";
            // Joins the video filters and drops the first comma, so ",scale=1280x720,transpose=1"
            // becomes "-vf scale=1280x720,transpose=1"; the audio filters follow it.
            videoFilter = scale + rotate + flip + videoFilter;
            if (!videoFilter.isEmpty()) {
                videoFilter = filter + videoFilter.substring(1);
            }
            videoFilter = videoFilter + audioFilter + audioMode;
            // -ss before -i seeks the input, and -to after it limits the output. SOURCE and TARGET
            // go to runWithReplacements together with inputPath and cutPath.
            runFfmpeg(trimStart + "-i SOURCE -acodec aac -vcodec libx264 " + trimEnd +
                            videoFilter + encodeOptions + bitrateOption + " -strict -2 -y TARGET",
                    inputPath, progressState.cutPath);

            videoFilter = scale + rotate + flip;
            if (!videoFilter.isEmpty()) {
                videoFilter = filter + videoFilter.substring(1);
            }
            if (!trimEndReverse.isEmpty()) {
                String cmd = "-i SOURCE -acodec aac -vcodec libx264 " + trimEndReverse +
                        videoFilter + encodeOptions + bitrateOption + " -strict -2 -y TARGET";
                progressDialog.setPass(1, R.string.preparing_video);
                runFfmpeg(cmd, inputPath, progressState.prePath);
            } else {
                progressState.prePath = "";
            }

            if (!trimStartReverse.isEmpty()) {
                String cmd = trimStartReverse + "-i SOURCE -acodec aac -vcodec libx264 " +
                        videoFilter + encodeOptions + bitrateOption + " -strict -2 -y TARGET";
                progressDialog.setPass(2, R.string.preparing_video);
                runFfmpeg(cmd, inputPath, progressState.postPath);
            } else {
                progressState.postPath = "";
            }
        }

        /**
         * Runs on the UI thread after the pipeline and deletes the intermediate files. On cancel
         * it also deletes the output, resets the store and stops. Otherwise it asks the media
         * scanner to index the output, posts a notification, counts the outcome and opens the
         * share screen.
         */
        @Override
        @SuppressLint("ShowToast")
        protected void onPostExecute(Void result) {
            FFmpeg.deleteProgressFile();
            hideRenderDialog();

            Log.i(TAG, "deleting : " + progressState.cutPath);
            start_activity.deleteVideoFile(VideoCutActivity.this, progressState.cutPath);
            Log.i(TAG, "deleting : " + progressState.reversedPath);
            start_activity.deleteVideoFile(VideoCutActivity.this, progressState.reversedPath);
            Log.i(TAG, "deleting : " + progressState.prePath);
            start_activity.deleteVideoFile(VideoCutActivity.this, progressState.prePath);
            Log.i(TAG, "deleting : " + progressState.postPath);
            start_activity.deleteVideoFile(VideoCutActivity.this, progressState.postPath);
            if (cancelRequested) {
                Log.i(TAG, "deleting : " + progressState.outputPath);
                start_activity.deleteVideoFile(VideoCutActivity.this, progressState.outputPath);
                Toast.makeText(VideoCutActivity.this, "Converting Video Canceled", Toast.LENGTH_LONG).show();
                cancelRequested = false;
                Log.i("start_activity", "CLEAR_PREFS 1");
                progressStore.reset();
                return;
            }

            /*** let the media scanner pick up the new file **/

            Intent intent;
            // From KitKat on, the single file is scanned with ACTION_MEDIA_SCANNER_SCAN_FILE;
            // older versions get ACTION_MEDIA_MOUNTED with the file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(progressState.outputPath)));

            } else {
                intent = new Intent(
                        Intent.ACTION_MEDIA_MOUNTED, Uri
                        .parse("file://"
                                + progressState.outputPath));
            }

            VideoCutActivity.this.sendBroadcast(intent);


            /********* Notification code start ****************/

            String text = getString(R.string.video_reverted);

            Intent i = new Intent(VideoCutActivity.this, VideoListActivity.class);

            // The current time, cast to int, serves as the request code, so each render's
            // PendingIntent gets its own code.
            PendingIntent pIntent = PendingIntent.getActivity(VideoCutActivity.this,(int) System.currentTimeMillis(), i, 0);
            Notification n  = new Notification.Builder(VideoCutActivity.this)
                    .setContentTitle("Notification!")
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher) //set notification icon for status bar
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Id 0 replaces any earlier notification this app posted with that id.
            notificationManager.notify(0, n);

            /********* Notification code ends  ****************/


            SharedPreferences rate = VideoCutActivity.this.getSharedPreferences("apprater_rv", MODE_PRIVATE);
            SharedPreferences.Editor edit = rate.edit();
            // Resets the flag that startRender checks, so this run is not counted as a failure at
            // the next start.
            edit.putInt("started_compress", 0);

            File file=new File(progressState.outputPath);
            String colKey = "failed_count";
            // An output larger than 1000 bytes counts as a success; anything else, including a
            // missing file, adds to failed_count.
            if (file.exists() && file.length()>1000) {
                colKey = "convert_success";
            }
            edit.putInt(colKey, rate.getInt(colKey, 0) + 1);
            edit.apply();


            Intent shareIntent = new Intent(VideoCutActivity.this, ShareVideoActivity.class);
            shareIntent.putExtra("videofilename", progressState.outputPath);
            shareIntent.putExtra("isfrommain", false);
            shareIntent.putExtra("fromfilemanager", fromFileManager);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            progressState.codecMode = "mp4";

            Log.i("start_activity", "CLEAR SHARED_PREFS");
            progressStore.reset();
            startActivity(shareIntent);
            finish();
            // Ends the process after finishing, so static state such as currentStep, bitrateOption
            // and mediaInfo starts fresh on the next launch.
            System.exit(0);
        }
    }
}
