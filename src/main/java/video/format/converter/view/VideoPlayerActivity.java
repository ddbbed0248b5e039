/*
 * Full-screen player for one video file whose path arrives in the "videofilename" intent extra.
 * onCreate wires a back button and starts playback through playVideo, and the header and file-name
 * rows are hidden in landscape both at creation and in onConfigurationChanged. The lifecycle
 * methods share wasPlaying: onPause records whether playback was running and pauses it, and
 * onResume restarts only in that case. onStart attaches a new MediaController and onStop stops the
 * video.
 */
package video.format.converter.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.mivoro.revertvideo.R;

public class VideoPlayerActivity extends Activity {
	
    private boolean wasPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_video_player);

		LinearLayout headerLayout = (LinearLayout)findViewById(R.id.ll_header);
		LinearLayout nameLayout = (LinearLayout)findViewById(R.id.ll_name);

		int orientation = this.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			headerLayout.setVisibility(View.GONE);
			nameLayout.setVisibility(View.GONE);
        }


		Button backButton = (Button)findViewById(R.id.btnBack);

	      // Finishes on finger lift rather than press. Returning false leaves the event
	      // unconsumed, so the button still gets its normal touch handling.
	      backButton.setOnTouchListener(new View.OnTouchListener() {
	    	  
	    	  public boolean onTouch(View v, MotionEvent event)
	    	  {
	    		  int act = event.getAction();

    			  switch (act)
    			  {
	    			  case MotionEvent.ACTION_DOWN:
	    				  break;

	    			  case MotionEvent.ACTION_UP:

	    				  finish();
	    				  break;  
    			  }  
    			  return false;
	    	  }
	      });

		FastVideoView videoPlayer = (FastVideoView)findViewById(R.id.avp_video);

		// Hook up the default media controller.
		videoPlayer.setDefaultMediaController(this);

		// Get the media path and play the video.
		Intent videoIntent = getIntent();
		Bundle mediaBundle = videoIntent.getExtras();

		String path = mediaBundle.getString("videofilename");
		playVideo(path);
    }

	/**
	 * Only reached when the activity handles configuration changes itself instead of being
	 * recreated. Any orientation other than landscape shows the rows again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LinearLayout headerLayout = (LinearLayout)findViewById(R.id.ll_header);
		LinearLayout nameLayout = (LinearLayout)findViewById(R.id.ll_name);

		int orientation = getResources().getConfiguration().orientation;
		switch(orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				headerLayout.setVisibility(View.GONE);
				nameLayout.setVisibility(View.GONE);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_UNDEFINED:
			case Configuration.ORIENTATION_SQUARE:
			default:
				headerLayout.setVisibility(View.VISIBLE);
				nameLayout.setVisibility(View.VISIBLE);
				break;
		}
	}

    private void playVideo(String filePath) {
        // Ignore a missing or empty path.

        if (filePath == null || filePath.isEmpty()) {
			return;
		}

		// Takes the text after the last slash, so /sdcard/Movies/clip.mp4 gives clip.mp4. A path
		// without a slash is used whole, since lastIndexOf returns -1 and the substring starts at
		// 0.
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

		TextView nameText = (TextView)findViewById(R.id.avp_text);
		nameText.setText(fileName);

		FastVideoView videoPlayer = (FastVideoView)findViewById(R.id.avp_video);

		//set file to play
		videoPlayer.setVideoPath(filePath);

        // Stops any current playback before the newly set file starts.
        if (videoPlayer.isPlaying()) {
            videoPlayer.stopVideo();
        }

		videoPlayer.start();
    }

    @Override
    public void onPause() {
        wasPlaying = false;

        FastVideoView videoPlayer = (FastVideoView)findViewById(R.id.avp_video);
		if (videoPlayer.isPlaying()) {
            wasPlaying = true;
            videoPlayer.pause();
        }

    	super.onPause();
    }

    @Override
    public void onResume() {
    	super.onResume();
        if (wasPlaying) {

			FastVideoView videoPlayer = (FastVideoView) findViewById(R.id.avp_video);
			videoPlayer.start();
		}
    	// Cleared so a later resume without a fresh pause does not restart playback.
    	wasPlaying = false;
    }

    @Override
    protected void onStart() {

	    FastVideoView videoPlayer = (FastVideoView)findViewById(R.id.avp_video);

	    //handle controls
		videoPlayer.setMediaController(new MediaController(this));
    	
        super.onStart();
    }

    @Override
    protected void onStop() {

	    FastVideoView videoPlayer = (FastVideoView)findViewById(R.id.avp_video);

        videoPlayer.stopVideo();
        
		super.onStop();
    }
}
