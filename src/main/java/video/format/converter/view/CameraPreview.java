package video.format.converter.view;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{
	private static String TAG = CameraPreview.class.getSimpleName();
	private SurfaceHolder holder;
	private Camera camera;
	private int previewOrientation = 0;
	private int sensorOrientation = 0;
	private int facing = 0;
	private Activity activity = null;

	public CameraPreview(Activity _activity, Camera _camera, int cameraId) {
		super(_activity);
		camera = _camera;
		activity = _activity;

		Camera.CameraInfo 	cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		facing = cameraInfo.facing;
		sensorOrientation =  cameraInfo.orientation;

		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);		
		updateOrientation(0, 0);
	}

	public void updateOrientation(int w, int h)
	{
		int rot = getRot();		
		// Preview rotation = sensor angle minus display rotation, kept in 0-359. For example,
		// sensor 90 with display 90 gives 0, and sensor 90 with display 0 gives 90. A front
		// camera's preview is mirrored, so it turns the other way: sensor 270 with display 0
		// shows at 90.
		previewOrientation = (360 - rot + sensorOrientation) % 360;
		if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			camera.setDisplayOrientation((360 - (sensorOrientation + rot) % 360) % 360);
		} else {
			camera.setDisplayOrientation(previewOrientation);
		}
	}

	public int getOrientation() {
		return previewOrientation;
	}

	/**
	 * Maps the display rotation constant to degrees; unknown values give 0.
	 */
	public int getRot()
	{
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int deg = 0;
		switch (rotation) 
		{
		case Surface.ROTATION_0: deg = 0; break;
		case Surface.ROTATION_90: deg = 90; break;
		case Surface.ROTATION_180: deg = 180; break;
		case Surface.ROTATION_270: deg = 270; break;
		}
		return deg;
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {

		if (holder.getSurface() == null){
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try {
			// Orientation and display are changed only with the preview stopped.
			camera.stopPreview();
		} catch (Exception e){
			// ignore: tried to stop a non-existent preview
		}

		// update the orientation and restart the preview
		try {
			updateOrientation(w, h);
			
			camera.setPreviewDisplay(holder);
			camera.startPreview();

		} catch (Exception e){
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}



	public void surfaceCreated(SurfaceHolder holder) {

		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
		} catch (RuntimeException e) {
			// Runtime failures, such as a camera in use, are reported to the user instead of
			// thrown.
			Toast.makeText(activity, "Could not create Camera Surface. " , Toast.LENGTH_LONG).show();	
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {			
	}
}
