/*
 * Records one clip from the device camera into a ReverseVideoRec folder under DCIM, then hands it
 * to VideoCutActivity. onCreate opens the camera and adds a preview. The capture button toggles
 * between two paths. startRecording configures a MediaRecorder on the unlocked camera. The stop
 * path releases the recorder and calls finishRecording, which scans the file, reads its metadata
 * and launches the cutter. A Handler runs timerTask every 100 ms while blinkTick is not negative,
 * blinking the button and showing elapsed time. onPause stops any recording and frees recorder and
 * camera; onResume rebuilds the screen around a new camera.
 */
package video.format.converter.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.videocut.MediaInfo;

import com.mivoro.revertvideo.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraActivity extends Activity {
	private static String TAG = CameraActivity.class.getSimpleName();
	private Camera camera;
	private CameraPreview preview;
	private MediaRecorder recorder;
	private boolean recording = false;
	private String outputPath = "";
	/**
	 * Negative means the timer is off; setRecordingUi sets 0 to run it and -1000 to stop it.
	 */
	private int blinkTick = -1000;
	/**
	 * Tenths of a second, counted by timerTask ticks.
	 */
	private int elapsedTenths = 0;
	private Handler handler = new Handler();

	// type 1: image file, type 2: video file
	private static File createMediaFile(int type) {
		File videoFile = null;
		File dirPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ReverseVideoRec");
		if (!dirPath.exists()) {
			if (!dirPath.mkdirs()) {
				Log.d("ReverseVideoRec", "failed to create directory");
				return null;
			}
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		if (type == 1) {
			videoFile = new File(dirPath.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		} else if (type == 2) {
			videoFile = new File(dirPath.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		}
		return videoFile;
	}

	/**
	 * Switches the button image and the time label. The posted timerTask keeps running only when
	 * blinkTick was set to 0; otherwise its first run returns at once.
	 */
	private void setRecordingUi(boolean isRecording) {
		int resId = 0;
		ImageButton btn = (ImageButton) findViewById(R.id.button_capture);
		TextView txtView = (TextView) findViewById(R.id.text_duration);
		if (isRecording) {
			this.blinkTick = 0;
			resId = R.drawable.record_button2;
			txtView.setVisibility(View.VISIBLE);
		} else {
			this.blinkTick = -1000;
			resId = R.drawable.record_button1;
			txtView.setText("00:00.0");
			txtView.setVisibility(View.GONE);
		}
		handler.postDelayed(timerTask, 100);
		btn.setImageResource(resId);
	}

	private Runnable timerTask = new Runnable() {
		public void run() {
			if (blinkTick < 0)
				return;
	
			int resId = 0;
			ImageButton btn = (ImageButton) findViewById(R.id.button_capture);
			TextView txtView = (TextView) findViewById(R.id.text_duration);
			// blinkTick 0..10 shows record_button1 and 11..20 shows record_button2; above 20 it
			// resets to 0, so the image flips about once a second.
			if (blinkTick > 20) {
				blinkTick = 0;
				resId = R.drawable.record_button1;
			} else if (blinkTick > 10) {
				resId = R.drawable.record_button2;
			} else {
				resId = R.drawable.record_button1;
			}
			blinkTick++;
	
			// Time comes from tick counts, not a clock: 754 tenths gives min 754/600 = 1, sec 75 -
			// 60 = 15, tenths 4, shown as "01:15.4".
			elapsedTenths++;
			int min = elapsedTenths / 600;
			int sec = elapsedTenths / 10 - min * 60;
			int tenths = elapsedTenths % 10;
			txtView.setText(String.format("%02d:%02d.%d", min, sec, tenths));
			
			btn.setImageResource(resId);
			
			// Reposts itself until blinkTick goes negative.
			handler.postDelayed(this, 100);
		}
	};

	/**
	 * Returns -1 when there is neither a back nor a front camera.
	 */
	private int findCameraId() {
		int cameraId = -1;
		// Prefer the first back facing camera, otherwise use the last front facing one
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
			} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return cameraId;
	}

	private void finishRecording() {
		// The broadcast lets the media scanner add the new file to MediaStore, where
		// SelectVideoActivity's query finds it.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(new File(outputPath)));
		sendBroadcast(mediaScanIntent);

		File mediaFile = new File(outputPath);
		MediaMetadataRetriever mediaMeta = new MediaMetadataRetriever();
		String duration = "0";
		String width = "0";
		String height = "0";
		long videoSize = 0;
		long milliseconds = 0;
		// On any failure the defaults stay: size and duration 0, resolution "0x0".
		try {
			mediaMeta.setDataSource(this, Uri.fromFile(mediaFile));
			duration = mediaMeta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			width = mediaMeta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			height = mediaMeta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			videoSize = mediaFile.length();

			// A missing or non-numeric duration leaves milliseconds at 0.
			try {
				milliseconds = Long.parseLong(duration);
			} catch (NumberFormatException nfe) {
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				mediaMeta.release();
			} catch (IOException e) {
			}
		}

		// Height comes first: a clip 1920 wide and 1080 high gives "1080x1920".
		String resolution = height + "x" + width;
		Intent intent = new Intent(this, VideoCutActivity.class);
		intent.putExtra("videofilename", outputPath);
		intent.putExtra("videoresolution", resolution);
		// videosize and videoduration are sent as formatted strings, as SelectVideoActivity sends
		// them.
		MediaInfo mediaInfo = new MediaInfo();
		mediaInfo.size = Long.toString(videoSize);
		mediaInfo.formatSize();
		intent.putExtra("videosize", mediaInfo.size);
		intent.putExtra("videoduration", mediaInfo.formatDuration(milliseconds));
		intent.putExtra("position", 0);
		intent.putExtra("isfrommain", true);

		// This screen closes before the cutter starts, so onPause frees the camera.
		finish();
		startActivity(intent);
	}

	private boolean startRecording() {
		if (camera == null)
			return false;

		preview.updateOrientation(0, 0);

		recorder = new MediaRecorder();
		// MediaRecorder can only take the camera after the app unlocks it; releaseRecorder locks
		// it again.
		camera.unlock();
		recorder.setCamera(camera);

		// Audio is recorded only when RECORD_AUDIO has been granted; otherwise the clip has no
		// sound.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED) {
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		}
		// Sources must be set before setProfile. Without the profile no output format is set, so
		// recording can't start.
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// A device that can't supply or apply the 1080p profile fails here, and the recorder is
		// released.
		try {
			CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);

			recorder.setProfile(p);
		} catch (RuntimeException e) {
			e.printStackTrace();
			releaseRecorder();
			return false;
		}

		// If the file can't be created, outputPath keeps its previous value, which is empty on
		// first use.
		File outputFile = createMediaFile(2);
		if (outputFile != null) {
			outputPath = outputFile.toString();
		}
		recorder.setOutputFile(outputPath);
		Log.e(TAG, String.format("OUTPUT :: %s", outputPath));
		// Recording is capped at 60,000 ms or 200,000,000 bytes. Reaching a cap stops it as the
		// second tap does.
		recorder.setMaxDuration(60 * 1000);
		recorder.setMaxFileSize(200000000L);
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// Going through the button runs the normal stop path, since recording is true at
				// that point.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
						|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
					findViewById(R.id.button_capture).performClick();
			}
		});
		recorder.setPreviewDisplay(preview.getHolder().getSurface());
		// The hint is stored in the file so players rotate the clip; the frames themselves are not
		// rotated.
		recorder.setOrientationHint(preview.getOrientation());
		// Any prepare failure leaves no recorder and returns false, so the button stays idle.
		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseRecorder();
			return false;
		} catch (IOException e) {
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseRecorder();
			return false;
		}
		return true;
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Acts only when a recorder exists; it then relocks the camera, so camera must be non-null at
	 * that point.
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
			camera.lock();
		}
	}

	/**
	 * Any exception from opening, such as the camera being held elsewhere, gives null.
	 */
	public Camera openCamera() {
		Camera camera = null;
		try {
			camera = Camera.open(findCameraId());
		} catch (Exception e) {
		}
		return camera;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
		}
		preview.getOrientation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_camera);

		camera = openCamera();
		// Without a camera the activity ends at once, returning result code 123 to its caller.
		if (camera == null) {
			setResult(123);
			finish();
			return;
		}

		Camera.Parameters params = camera.getParameters();
		params.set("orientation", "portrait");
		camera.setParameters(params);

		// The camera id is looked up again, giving the same id openCamera used.
		this.preview = new CameraPreview(CameraActivity.this, camera, findCameraId());
		final FrameLayout previewScreen = ((FrameLayout) findViewById(R.id.camera_preview));
		previewScreen.addView(this.preview);

		ImageButton captureButton = (ImageButton) findViewById(R.id.button_capture);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The start path flips the UI and the recording flag only after recorder.start
				// succeeds.
				if (!recording || camera == null) {
					if (startRecording()) {
						try {
							recorder.start();
						} catch (IllegalStateException e) {
							e.printStackTrace();
							releaseRecorder();
							return;
						}
						setRecordingUi(true);
						recording = true;
					} else {
						releaseRecorder();
					}
					return;
				}

				try {
					// A stop failure, for example right after start, leaves no valid file: it is
					// deleted and the screen goes back to idle.
					recorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
					releaseRecorder();
					setRecordingUi(false);
					recording = false;
					new File(outputPath).delete();
					return;
				}
				// The recorder is released and the camera relocked before the UI resets and the
				// cutter opens.
				releaseRecorder();
				camera.lock();

				setRecordingUi(false);
				recording = false;
				
				finishRecording();
			}
		});
	}

	@Override
	protected void onPause() {
		// Stops the timer chain at its next tick.
		this.blinkTick = -1000;
		super.onPause();
		// A clip cut short here stays in the folder, but no scan or cutter launch follows.
		if (recording) {
			// Stopping keeps what was recorded so far in the file.
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recording = false;
		}
		// Both are freed on every pause, so the camera is not held while this screen is hidden.
		releaseRecorder();
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera was released in onPause; the screen is built again around a new one.
		if (camera == null && preview != null) {
			recreate();
		}
	}
}
