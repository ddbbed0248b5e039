/*
 * Lists the device's videos from MediaStore in a grid and opens the chosen one in
 * VideoCutActivity. onCreate binds views and sets up the shared ImageLoader. VideoLoadTask then
 * queries the store off the UI thread into videos and wraps the result in a VideoRowAdapter in
 * mode 1. The adapter calls back openCutter, removeVideo and dpToPx. A dim-screen wake lock is
 * held from onResume to onPause, and the image caches are cleared in onDestroy.
 */
package video.format.converter.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;

import app.database.CursorUtils;
import app.videocut.MediaInfo;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mivoro.revertvideo.R;

import java.io.File;
import java.util.ArrayList;

import video.format.converter.adapter.VideoRowAdapter;

public class SelectVideoActivity extends Activity {

	Button backButton;
	ImageLoader imageLoader;
	GridView gridView;
	VideoRowAdapter adapter = null;
	/**
	 * Filled once by loadVideos; its indices are the positions the adapter reports, kept aligned
	 * through removeVideo.
	 */
	ArrayList<MediaInfo> videos = new ArrayList<MediaInfo>();
	private AdView adView;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;

	/**
	 * Runs on the background thread. Returns false when permission is denied, the query fails or
	 * gives no cursor, or there are no rows; in those cases no adapter is set.
	 */
	private boolean loadVideos() {
		Cursor cursor = null;
		try {
			ContentResolver resolver = getContentResolver();

			String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, // id
					MediaStore.Video.Media.DISPLAY_NAME, // file name
					MediaStore.Video.Media.DURATION, // duration
					MediaStore.Video.Media.SIZE, // file size
					MediaStore.Video.VideoColumns.RESOLUTION };

			// Highest _ID first.
			String sort = MediaStore.Video.Media._ID + " DESC";

			cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, " " + sort);
		} catch (SecurityException se) {
			// no permission
			return false;
		} catch (RuntimeException re) {
			return false;
		}
		if (cursor == null)
			return false;

		int size = cursor.getCount();
		if (size <= 0) {
			cursor.close();
			return false;
		}

		cursor.moveToFirst();

		for (int i = 0; i < size; i++) {
			Uri fileUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CursorUtils.getIdString(cursor));
			String dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
			String filePath = null;
			try {
				// Rows whose file is no longer on disk are skipped. A null path makes new File
				// throw NullPointerException, which also skips the row while moveToNext still
				// runs.
				File videoFile = new File(dataPath);
				if (videoFile.exists()) {
					filePath = dataPath;
					String duration = CursorUtils.getStringColumnOrEmpty(cursor, MediaStore.Video.Media.DURATION);
					String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
					String filesize = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
					String resolution = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION));
					MediaInfo mi = new MediaInfo(fileName, fileUri, filePath, duration, filesize, resolution);
					videos.add(mi);
				}
			} catch (NullPointerException ne) {
			}
			cursor.moveToNext();
		}
		cursor.close();
		return true;
	}

	@SuppressLint("NewApi")
	private class VideoLoadTask extends AsyncTask<Object, Void, Boolean> {
		ProgressDialog progressDialog = null;

		@Override
		protected Boolean doInBackground(Object... params) {
			return loadVideos();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Errors from dismissing are ignored so the grid still gets filled.
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
			} catch (NullPointerException ne) {
			}
			if (result) {
				adapter = new VideoRowAdapter(SelectVideoActivity.this, videos, imageLoader, 1);
				gridView.setAdapter(adapter);
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SelectVideoActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();			
		}
	}

	/**
	 * Configures the library's single shared instance with MD5-hashed disc cache names and default
	 * options of RGB_565 and a 400 ms fade-in. The adapter passes its own options on each call,
	 * which replace these defaults there.
	 */
	private void initImageLoader() {
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory();
		optionsBuilder.cacheOnDisc();
		optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
		optionsBuilder.displayer(new FadeInBitmapDisplayer(400));
		DisplayImageOptions displayImageOptions = optionsBuilder.build();

		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
		config.discCacheFileNameGenerator(new Md5FileNameGenerator());
		config.defaultDisplayImageOptions(displayImageOptions);
		ImageLoaderConfiguration imageLoaderConfiguration = config.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(imageLoaderConfiguration);
	}

	void bindViews() {
		gridView = (GridView) findViewById(R.id.VideogridView);
		backButton = (Button) findViewById(R.id.btnBack);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	/**
	 * position indexes videos, so it must match the adapter's position; this screen finishes
	 * before the cutter starts.
	 */
	public void openCutter(int position) {
		Intent intent = new Intent(this, VideoCutActivity.class);
		MediaInfo selected = videos.get(position);
		intent.putExtra("videofilename", selected.dataPath);
		intent.putExtra("videoresolution", selected.resolution);
		intent.putExtra("videosize", selected.size);
		intent.putExtra("videoduration", selected.duration);
		intent.putExtra("position", position);
		intent.putExtra("isfrommain", false);

		finish();

		startActivity(intent);
	}

	/**
	 * Scales by screen density and rounds: 172 dp gives 258 px at density 1.5 and 344 px at 2.0.
	 */
	public int dpToPx(int dp) {
		return Math.round(getApplicationContext().getResources().getDisplayMetrics().density * dp);
	}

	/**
	 * Called by the adapter after it deletes a file, so this list keeps the same indices as the
	 * adapter's copy.
	 */
	public void removeVideo(int position) {
		this.videos.remove(position);
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, start_activity.class);
		// CLEAR_TOP brings back an existing start_activity and removes the screens above it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);


		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		// Views and the loader must be ready before the task starts, since onPostExecute uses
		// gridView and imageLoader.
		bindViews();

		initImageLoader();

		new VideoLoadTask().execute("");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared loader's memory and disc caches, which the adapter's thumbnails
		// filled.
		if (imageLoader != null) {
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();

		}
	}

	@Override
	protected void onPause() {
		// Matches the acquire in onResume, so the lock is held only while this screen is in front.
		wakeLock.release();
		super.onPause();
	}

	@Override
	protected void onResume() {
		wakeLock.acquire();
		super.onResume();
	}
}
