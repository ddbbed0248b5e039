/*
 * Plays one video file, shows its resolution, duration and size, and lets the user scrub it with a
 * strip of thumbnails, delete it or share it. onCreate takes the path from the retained NameHolder
 * or from the "videofilename" extra, wires the buttons and registers an onPrepared callback. That
 * callback measures the video and the slider, fills the info panel, adds placeholder image views
 * and starts FrameExtractTask, which swaps real frames into the placeholders. The static videoInfo
 * and videoDuration are shared by onPrepared, the slider listener, extractFrames and the delete
 * and share actions.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mivoro.InterstitialAdManager;
import com.mivoro.revertvideo.R;
import com.waynell.videorangeslider.RangeSlider;
import app.database.FilePathResolver;
import app.videocut.MediaInfo;
import app.videocut.NameHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows one video with its details, a thumbnail strip used as a scrubber, and delete and share
 * actions. videoInfo, videoDuration and lastSeekIndex are static, so every instance shares them
 * and they outlive a single activity.
 */
public class ShareVideoActivity extends Activity {

    /**
     * Shared by every instance. onCreate resets resolution, duration and size and then sets
     * dataPath, so a new activity overwrites the values left by the previous one.
     */
    static MediaInfo videoInfo = new MediaInfo();
    /**
     * Set in onPrepared and treated as milliseconds, since extractFrames multiplies it by 1000 to
     * get microseconds. It is 0 until preparation, so slider seeks before then go to 0.
     */
    private static long videoDuration;
    /**
     * Last left-pin index the slider listener saw. A callback with the same index causes no seek.
     */
    private static long lastSeekIndex;
    private PowerManager powerManager = null;
    /**
     * Created in onCreate, acquired in onResume and released in onPause, so it is held only while
     * the activity is in the foreground.
     */
    private PowerManager.WakeLock wakeLock = null;
    private FastVideoView videoView = null;
    /**
     * Read from the "isfrommain" and "fromfilemanager" extras. They decide where back and a
     * successful delete navigate.
     */
    private boolean fromMain = false;
    private boolean fromFileManager = false;
    /**
     * Thumbnail size in pixels, set in onPrepared. The height equals the slider height, and the
     * width keeps the video's aspect ratio.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    private AdView adView;
    private InterstitialAdManager interstitialHelper;

    /**
     * Grabs numberOfFrames frames spaced evenly over videoDuration and scales each to frameWidth
     * by frameHeight. A frame the retriever can't produce is skipped, so the list can be shorter
     * than requested. Returns null when the retriever or the scaling throws a RuntimeException.
     * Called from FrameExtractTask on its background thread.
     */
    private ArrayList<Bitmap> extractFrames(int numberOfFrames) {
        ArrayList<Bitmap> bmFrames = new ArrayList<Bitmap>();
        Bitmap bm;
        double delta;
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            // Spacing in milliseconds. A 10000 ms video with 8 frames gives delta 1250, so slots
            // fall at 0, 1250, 2500 and so on up to 8750 ms.
            delta = (double) videoDuration / (double) numberOfFrames;
            m.setDataSource(videoInfo.dataPath);
            bm = m.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            for (int i = 0; i < numberOfFrames; ++i) {
                // frame times are given in microseconds
                long time = 1000L * (long) ((double) i * delta);
                if (time == 0) {
                    // The first slot, at time 0, is moved to 0.1 s.
                    time = 100000;
                }
                // OPTION_CLOSEST_SYNC returns the nearest key frame, so neighbouring slots may
                // show the same image.
                bm = m.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (bm != null) {
                    // The filter flag false means nearest-neighbour scaling. frameWidth and
                    // frameHeight must both be positive, or createScaledBitmap throws
                    // IllegalArgumentException, which the catch below turns into a null result.
                    Bitmap bmScaled = Bitmap.createScaledBitmap(bm, frameWidth, frameHeight, false);
                    bmFrames.add(bmScaled);
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on every path so the retriever's native resources are freed even after an
                // exception.
                m.release();
            } catch (IOException e) {
            }
        }

        return bmFrames;
    }

    /**
     * Fills the info panel. The duration field shows videoInfo.duration, which onPrepared sets.
     * The file name is the text after the last '/', or the whole path if there is no slash.
     */
    private void showVideoInfo() {
        ((TextView) findViewById(R.id.vid_resolution)).setText(videoInfo.resolution);
        ((TextView) findViewById(R.id.vid_duration)).setText(videoInfo.duration);
        ((TextView) findViewById(R.id.vid_size)).setText(videoInfo.size);
        TextView videoName = (TextView) findViewById(R.id.tvFileName);
        String path = videoInfo.dataPath;
        videoName.setText(path.substring(path.lastIndexOf("/") + 1));
    }

    /**
     * Only the left thumb is drawn. The listener treats its index as a value out of 10000 and maps
     * it to a seek position in the unit of videoDuration.
     */
    private void setupRangeSlider() {
        RangeSlider rs = (RangeSlider) findViewById(R.id.range_slider);
        rs.setDrawRightThumb(false);
        rs.setRangeChangeListener(new RangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeSlider slider, int leftPinIndex, int rightPinIndex) {
                // Example: index 2500 on a 60000 ms video gives 0.25 * 60000 = 15000.
                long position = (long) ((((double) leftPinIndex) / 10000.0) * ((double) videoDuration));
                if (lastSeekIndex != leftPinIndex) {
                    videoView.seekTo((int) position);
                }
                lastSeekIndex = leftPinIndex;
            }
        });
    }

    /**
     * Request code 123. onActivityResult only shows a toast for it, and only when the result is
     * RESULT_OK.
     */
    private void openFullscreen() {
        Intent vidIntent = new Intent(this, VideoPlayerActivity.class);
        vidIntent.putExtra("videofilename", videoInfo.dataPath);
        startActivityForResult(vidIntent, 123);
    }

    /**
     * Pauses playback and asks for confirmation. On Yes, if deleteVideoFile reports the file still
     * exists, nothing more happens and the activity stays open. Otherwise, when opened from the
     * main screen it returns to start_activity with CLEAR_TOP. In every other case it returns
     * RESULT_OK with the "position" it was started with (default 0), which VideoListActivity uses
     * to drop that row.
     */
    public void confirmDelete() {
        if (videoView.isPlaying()) {
            videoView.pausePlayback();
        }
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (!deleteVideoFile(videoInfo.dataPath)) {
                            break;
                        }
                        if (fromMain) {
                            finish();
                            Intent intent = new Intent(ShareVideoActivity.this, start_activity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("position", getIntent().getIntExtra("position", 0));
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        // R.string.str_delete is a format string that takes the full path as its argument.
        String msg = this.getResources().getString(R.string.str_delete, videoInfo.dataPath);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();

    }

    /**
     * Does nothing, not even the toast, when the file is already gone or can't be deleted. After
     * the file is removed, the media store row whose _data equals the path is deleted as well.
     * Returns whether the file is gone.
     */
    public boolean deleteVideoFile(String file) {
        File fdelete = new File(file);
        if (fdelete.exists() && fdelete.delete()) {

            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = this.getContentResolver();
            if (resolver != null) {
                // The row is matched on the absolute path stored in the _data column.
                resolver.delete(uri, "_data =?", new String[]{ file });
            }
            Toast.makeText(this, "Video Deleted Successfully.",
                    Toast.LENGTH_LONG).show();
        }
        return !fdelete.exists();
    }

    /**
     * Sends the file through a chooser as ACTION_SEND, with a content Uri from the FileProvider
     * whose authority is the package name plus ".provider". That provider must be declared and
     * must cover the file's directory, or getUriForFile throws IllegalArgumentException.
     */
    public void shareVideo() {
        if (videoView.isPlaying()) {
            videoView.pausePlayback();
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, "Fun Video created with https://play.google.com/store/apps/details?id=com.example.videoapp");
        share.putExtra(Intent.EXTRA_SUBJECT, "Reverse Video Magic");
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_TEXT, "video");

        Uri videoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",
                new File(videoInfo.dataPath));
        share.putExtra(Intent.EXTRA_STREAM, videoUri);
        // Lets the receiving app read the content Uri without needing its own storage permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "Where to Share?"));

    }

    /**
     * Targets a handler by the custom MIME type and calls startActivity without a chooser. If no
     * installed activity accepts the intent, startActivity throws ActivityNotFoundException.
     */
    public void shareToYouTube() {
        if (videoView.isPlaying()) {
            videoView.pausePlayback();
        }

        Intent share = new Intent(Intent.ACTION_SEND);

        share.setData(Uri.parse("market://details?id=" + "com.google.android.youtube"));
        share.setType("application/vnd.youtube.yt");

        share.putExtra(Intent.EXTRA_SUBJECT, "Reverse Video Magic");
        share.putExtra(Intent.EXTRA_TEXT, "video");

        File media = new File(videoInfo.dataPath);
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", media);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(share);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 123:
                    Toast.makeText(this, "returned playing video", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * When the activity was opened from the main screen or the file manager, it relaunches
     * start_activity with CLEAR_TOP. The "gotofilemanager" extra tells start_activity which of the
     * two it came from.
     */
    @Override
    public void onBackPressed() {
        Intent intent = null;
        if (fromMain || fromFileManager) {
            intent = new Intent(this, start_activity.class);
            intent.putExtra("gotofilemanager", fromFileManager);
        }

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_share);

        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitialHelper = new InterstitialAdManager(this, "ReverseVideo.VideoCutActivity", R.string.add_interstitial_id);
        interstitialHelper.setInterval(100);
        interstitialHelper.showInterstitial();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        // Clears values a previous instance may have left in the shared info before this video's
        // values are loaded.
        videoInfo.resolution = "0x0";
        videoInfo.duration = "00:00";
        videoInfo.size = "0B";
        videoView = (FastVideoView) this.findViewById(R.id.cv_fastvideo);

        // After a configuration change, the retained NameHolder carries the path of the video that
        // was showing. Otherwise the path comes from the launch intent.
        NameHolder data = (NameHolder) this.getLastNonConfigurationInstance();
        if (data != null) {
            ShareVideoActivity.videoInfo.dataPath = data.getName();
        } else {
            if (getIntent().getExtras() != null) {
                videoInfo.dataPath = getIntent().getExtras().getString("videofilename");
            }
        }
        // Falls back to the intent extra when the retained holder had a null name.
        if (videoInfo.dataPath == null) {
            if (getIntent().getExtras() != null) {
                videoInfo.dataPath = getIntent().getExtras().getString("videofilename");
            }
        }

        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        fromMain = getIntent().getExtras().getBoolean("isfrommain", false);
        fromFileManager = getIntent().getExtras().getBoolean("fromfilemanager", false);

        videoView.setVideoPath(ShareVideoActivity.videoInfo.dataPath);
        videoView.seekTo(100);
        videoView.setDefaultMediaController(this);

        // The first tap hides the play button and this overlay, then removes its own listener so
        // that it fires once, and starts playback.
        ImageView hiddenOverlay = (ImageView) this.findViewById(R.id.avc_hidden_overlay);
        hiddenOverlay.setClickable(true);
        hiddenOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageView) findViewById(R.id.avc_play_button)).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.avc_hidden_overlay)).setVisibility(View.GONE);
                v.setOnClickListener(null);
                videoView.start();
            }
        });

        ((TextView) this.findViewById(R.id.avc_fullscreen))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        openFullscreen();
                    }
                });

        ((Button) this.findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((Button) this.findViewById(R.id.btnDelete)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        ((Button) this.findViewById(R.id.btnShare)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                shareVideo();
            }
        });
        Button buttonYouTube = ((Button) this.findViewById(R.id.btnYouTube));
        boolean appExists = FilePathResolver.isPackageEnabled("com.google.android.youtube", getPackageManager());
        if (appExists) {
            buttonYouTube.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    shareToYouTube();
                }
            });
        } else {
            buttonYouTube.setVisibility(View.GONE);
        }
        buttonYouTube.setVisibility(View.GONE);
        // Registered before preparation. Until onPrepared sets videoDuration, moving the pin seeks
        // to 0.
        setupRangeSlider();

        // Runs once the player knows the video's size and duration. It reads the slider's measured
        // size, so a slider that is not laid out yet gives 0 for frameHeight and frameWidth.
        videoView.setOnPreparedListener(new FastVideoView.OnPreparedListener() {

            @Override
            public void onPrepared() {
                videoDuration = videoView.getDuration();
                MediaPlayer mp = videoView.getMediaPlayer();
                double videoWidth = mp.getVideoWidth();
                double videoHeight = mp.getVideoHeight();
                // Keeps the aspect-ratio division from dividing by zero when the height is not
                // known.
                if (videoHeight <= 1) {
                    videoHeight = 1;
                }

                // Example: 1920x1080 gives 1.778. With an 80 px slider each thumbnail is 142 px
                // wide, and a 720 px slider fits (int)(720 / 142.2) = 5, plus 1 = 6 frames.
                double aspectRatio = videoWidth / videoHeight;
                RangeSlider rs = (RangeSlider) findViewById(R.id.range_slider);
                int sliderWidth = rs.getWidth();
                int sliderHeight = rs.getHeight();

                frameHeight = sliderHeight;
                double scaledWidth = (double) frameHeight * aspectRatio;
                frameWidth = (int) scaledWidth;
                int frameCount = (int) ((double) sliderWidth / scaledWidth) + 1;
                // An out-of-range count falls back to 8 frames. For example, when scaledWidth is 0
                // the quotient is infinite and casts to Integer.MAX_VALUE.
                if (frameCount < 1 || frameCount > 100) {
                    frameCount = 8;
                }

                File f = new File(videoInfo.dataPath);
                videoInfo.duration = videoInfo.formatDuration(videoDuration);
                videoInfo.resolution = String.format("%dx%d", (int) videoWidth, (int) videoHeight);
                // Stores the raw byte count from File.length(), which is 0 for a missing file,
                // before formatSize is called on the info.
                videoInfo.size = Long.toString(f.length());
                videoInfo.formatSize();
                showVideoInfo();

                FastVideoView v = (FastVideoView) findViewById(R.id.cv_fastvideo);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // Landscape videos fill the width, and portrait or square ones fill the height.
                // The other dimension keeps its layout value.
                if (videoWidth > videoHeight) {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                // placeholder thumbnails, replaced once the frames are extracted
                Bitmap dummyBitmap = BitmapFactory.decodeResource(ShareVideoActivity.this.getResources(),
                        R.drawable.video_dummy_150);
                // One params object is shared by all the placeholders.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(frameWidth, frameHeight);
                LinearLayout ll = (LinearLayout) findViewById(R.id.cv_ll_range);
                for (int i = 0; i < frameCount; ++i) {
                    ImageView imageView = new ImageView(ShareVideoActivity.this);
                    imageView.setLayoutParams(params);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(dummyBitmap);
                    // IDs 16666 + i let FrameExtractTask find the placeholder for frame i through
                    // findViewById. They must not clash with other view IDs in this layout.
                    imageView.setId(16666 + i);
                    ll.addView(imageView);
                }

                FrameExtractTask frameTask = new FrameExtractTask();
                // Extraction runs off the UI thread. If it fails, the placeholder images stay.
                frameTask.execute(frameCount);
            }
        });

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Passes the current path to the next instance after a configuration change. onCreate
        // reads it through getLastNonConfigurationInstance.
        return new NameHolder(videoInfo.dataPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
        Log.i("VideoView", "In on pause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    /**
     * Takes the frame count as its single parameter and extracts frames in doInBackground. On the
     * UI thread it copies bitmap i into the placeholder with ID 16666 + i and sizes that view to
     * the bitmap. onPostExecute checks frames for null rather than reading the Integer result.
     */
    private class FrameExtractTask extends AsyncTask<Integer, Void, Integer> {

        int frameCount = 0;
        ArrayList<Bitmap> frames = null;

        @Override
        protected Integer doInBackground(Integer... params) {
            frameCount = params[0];
            // Repeats onPrepared's 1 to 100 range check, falling back to 8.
            if (frameCount < 1 || frameCount > 100) {
                frameCount = 8;
            }

            frames = extractFrames(frameCount);
            if (frames == null) {
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (frames == null) {
                return;
            }
            for (int i = 0; i < frames.size(); ++i) {

                ImageView view = (ImageView) findViewById(16666 + i);
                if (view != null) {
                    // The cast holds because LinearLayout.addView converts the plain
                    // ViewGroup.LayoutParams to LinearLayout.LayoutParams when the placeholder is
                    // added.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

                    Bitmap bitmap = frames.get(i);
                    params.gravity = Gravity.CENTER;

                    params.height = bitmap.getHeight();
                    params.width = bitmap.getWidth();

                    view.setLayoutParams(params);
                    view.setMaxHeight(bitmap.getHeight());
                    view.setMaxWidth(bitmap.getWidth());
                    view.setMinimumHeight(bitmap.getHeight());
                    view.setMinimumWidth(bitmap.getWidth());
                    view.setAdjustViewBounds(true);
                    view.setImageBitmap(frames.get(i));
                }
            }
        }

    }
}
