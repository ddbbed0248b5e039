/*
 * Lists the app's videos in a grid and opens one in ShareVideoActivity. onCreate sets up the ads,
 * the wake lock, the back button and the image loader. LoadVideosTask then shows a progress
 * dialog, runs loadVideos in the background and attaches a VideoRowAdapter on success. loadVideos
 * fills videoList from the files in the app's output folder first, then from media store rows
 * whose path contains the folder name and is not already listed. When ShareVideoActivity reports a
 * deletion, the row at the returned position is removed from both videoList and the adapter.
 */
package video.format.converter.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mivoro.revertvideo.R;
import app.database.CursorUtils;
import app.database.VideoFileUtils;
import app.videocut.MediaInfo;
import video.format.converter.adapter.VideoRowAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class VideoListActivity extends Activity {

    GridView videoGrid;
    Button backButton;
    VideoRowAdapter videoAdapter;
    /**
     * Raw list of MediaInfo, appended to by loadVideos on the background thread and then handed to
     * the adapter. Its indices are the positions exchanged with ShareVideoActivity.
     */
    ArrayList videoList = new ArrayList();
    ImageLoader imageLoader;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private AdView adView;
    private InterstitialAd interstitialAd;

    private void initViews() {
        videoGrid = (GridView) findViewById(R.id.VideogridView);

        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Removes the media store row whose _data column equals the given path.
     */
    private void deleteVideoFromMediaStore(String filePath) {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        this.getContentResolver().delete(uri, "_data=?", new String[]{filePath});
    }

    /**
     * Linear, case-insensitive scan, so paths that differ only in letter case count as the same
     * file.
     */
    private boolean containsPath(List<String> paths, String path) {
        for (String p : paths) {
            if (p.equalsIgnoreCase(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the query throws or gives a null cursor. The grid then gets no adapter.
     */
    private boolean loadVideos() {
        MediaInfo videoInfo = null;
        Cursor cur;
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String strSelection = "_data like ? ";
        String appfolder = getResources().getString(R.string.folder_name);
        // The LIKE pattern matches any path that contains the folder name anywhere, not only as
        // the last directory.
        String[] selectionArgs = new String[]{"%" + appfolder + "%"};
        String[] proj = {
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.SIZE, MediaStore.Video.VideoColumns.RESOLUTION,};
        try {
            // Newest first by DATE_TAKEN. Any RuntimeException from the provider makes loadVideos
            // return false.
            cur = getContentResolver()
                    .query(uri, proj, strSelection, selectionArgs, MediaStore.Video.Media.DATE_TAKEN + " DESC");
        } catch (RuntimeException ex) {
            return false;
        }

        if (cur == null) {
            return false;
        }
        int count = cur.getCount();
        List<String> existingPaths = new ArrayList<>();
        String folderName = getResources().getString(R.string.folder_name);
        String fileDir = VideoFileUtils.getOutputDirectory(this);
        // Joined by plain concatenation, with no separator inserted before the folder name.
        fileDir += folderName + "/";
        if (!fileDir.isEmpty()) {
            File outputDir = new File(fileDir);
            if (outputDir.exists()) {
                File[] files = outputDir.listFiles();
                // listFiles() returns null when the folder cannot be read
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        if (f.isDirectory()) {
                            continue;
                        }
                        // Each file's path is recorded even when readVideoInfo returns null, so
                        // the media store pass below skips that file either way.
                        existingPaths.add(f.getAbsolutePath());
                        videoInfo = start_activity.readVideoInfo(this, f.getAbsolutePath());
                        if (videoInfo != null) {
                            videoInfo.uri = Uri.fromFile(f);
                            videoInfo.name = f.getName();
                            videoList.add(videoInfo);
                        }
                    }
                }
            }
        }
        // With no matching rows, the folder files make up the whole list.
        if (count <= 0) {
            cur.close();
            return true;
        }

        cur.moveToFirst();

        for (int i = 0; i < count; i++) {

            String dataPath = cur.getString(cur
                    .getColumnIndex(MediaStore.Video.Media.DATA));
            File f = new File(dataPath);
            boolean exists = f.exists();
            if (exists) {
                // Skips rows for files already listed from the folder, so each file appears once,
                // with folder entries first.
                if (!containsPath(existingPaths, f.getAbsolutePath())) {
                    Uri mediaUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CursorUtils.getIdString(cur));
                    String title = cur.getString(cur
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));

                    String duration = CursorUtils.getStringColumnOrEmpty(cur,
                            MediaStore.Video.Media.DURATION);

                    String fileSize = cur.getString(cur
                            .getColumnIndex(MediaStore.Video.Media.SIZE));
                    String resolution = cur.getString(cur
                            .getColumnIndex(MediaStore.Video.Media.RESOLUTION));
                    videoInfo = new MediaInfo(title, mediaUri, dataPath, duration, fileSize,
                            resolution);
                    videoList.add(videoInfo);
                }
            } else {
                // the file is gone, drop its stale media store entry
                deleteVideoFromMediaStore(dataPath);
            }
            cur.moveToNext();
        }
        cur.close();
        return true;
    }

    private void initImageLoader() {
        // Initialize ImageLoader with configuration.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory();
        builder.cacheOnDisc();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.displayer(new FadeInBitmapDisplayer(400));
        DisplayImageOptions config = builder.build();

        ImageLoaderConfiguration.Builder confBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        confBuilder.discCacheFileNameGenerator(new Md5FileNameGenerator());
        confBuilder.defaultDisplayImageOptions(config);
        ImageLoaderConfiguration conf = confBuilder.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(conf);
    }

    /**
     * position is both the index into videoList and the value ShareVideoActivity returns after a
     * delete. Setting isfrommain to false makes that activity return a result instead of going to
     * start_activity.
     */
    public void openVideo(int position) {
        Intent intent = new Intent(this, ShareVideoActivity.class);
        intent.putExtra("videofilename", ((MediaInfo) videoList.get(position)).dataPath);
        intent.putExtra("position", position);
        intent.putExtra("isfrommain", false);
        startActivityForResult(intent, 99);
    }

    /**
     * Example: at density 2.0, 48 dp becomes 96 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * (getApplicationContext().getResources().getDisplayMetrics().density));
    }

    public void removeVideo(int position) {
        videoList.remove(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            int retPosition = 0;
            switch (requestCode) {
                case 99:
                    retPosition = data.getIntExtra("position", 0);
                    if (retPosition >= 0) {
                        if(retPosition < videoList.size()) {
                            videoList.remove(retPosition);
                            videoAdapter.removeItem(retPosition);
                        }
                    }
                    break;
            }
        } else {
            try {
                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }
            } catch (NullPointerException ex) {

            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Finishes this screen and brings start_activity to the front with CLEAR_TOP.
        Intent intent = new Intent(this, start_activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_video_list);
        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.add_interstitial_id));
        AdRequest adRequestI = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequestI);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 5000);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        initViews();
        // Cleared first because loadVideos only appends to this field.
        videoList.clear();
        initImageLoader();
        new LoadVideosTask().execute("");
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The image loader's memory and disc caches are emptied when the screen is destroyed.
        super.onDestroy();

        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
        }
    }

    @Override
    protected void onPause() {
        // Released here and acquired in onResume, so it is held only while the screen is in the
        // foreground.
        wakeLock.release();
        super.onPause();
    }

    @Override
    protected void onResume() {
        wakeLock.acquire();
        super.onResume();
    }

    @SuppressLint("NewApi")
    private class LoadVideosTask extends AsyncTask {
        ProgressDialog progressDialog = null;

        @Override
        protected Boolean doInBackground(Object... params) {
            return loadVideos();
        }

        @Override
        protected void onPostExecute(Object result) {
            if (progressDialog != null) {
                try {
                    // dismiss can throw IllegalArgumentException once the activity's window is
                    // gone. The exception is ignored.
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ex) {

                }
            }
            // On false no adapter is set, and the grid stays empty.
            if ((boolean) result) {
                videoAdapter = new VideoRowAdapter(VideoListActivity.this, videoList, imageLoader, 2);
                videoGrid.setAdapter(videoAdapter);
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideoListActivity.this);
            progressDialog.setMessage("Loading...");
            // Not cancelable, so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
