/*
 * Runs one MediaPlayer at a time for a path. setVideoPath starts an asynchronous prepare. Until
 * onPrepared sets prepared, start and seekTo are recorded in startWhenPrepared and
 * seekWhenPrepared, and the queries return neutral values. The surface callbacks attach or detach
 * the display whenever the surface and the player exist together, in either order. stopVideo
 * releases the player but keeps videoPath, so start() can open it again.
 */
package video.format.converter.view;

import android.app.Activity;
import android.content.Context;
import android.media.Metadata;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.IOException;

/**
 * Video view of the cutter, the share screen and the full-screen player. It prepares its own
 * MediaPlayer as soon as a path is set, draws on its surface once there is one, and keeps seeks
 * and starts asked for before the player is prepared.
 */
public class FastVideoView extends SurfaceView implements MediaController.MediaPlayerControl, SurfaceHolder.Callback {

    public interface OnPreparedListener {
        void onPrepared();
    }

    private MediaPlayer mediaPlayer = null;
    private String videoPath = null;
    private MediaController mediaController = null;
    private OnPreparedListener onPreparedListener = null;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Every call that touches mediaPlayer's playback is gated on this, since the player may not be
     * used before onPrepared.
     */
    private boolean prepared = false;
    private boolean startWhenPrepared = false;
    /**
     * -1 means no pending seek; any value of 0 or more is applied once after prepare.
     */
    private int seekWhenPrepared = -1;

    public FastVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public FastVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setVideoPath(String path) {
        // Releases any earlier player and clears pending flags, so a previous video's seek or
        // start never carries over.
        stopVideo();
        videoPath = path;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                PlayerMetadata.captureMetadata(mp);
                // The seek comes before start, so playback begins at the requested position.
                if (seekWhenPrepared >= 0) {
                    mp.seekTo(seekWhenPrepared);
                    seekWhenPrepared = -1;
                }
                if (startWhenPrepared) {
                    mp.start();
                    startWhenPrepared = false;
                }
                // The controller stays disabled until now, since its buttons would call into an
                // unprepared player.
                if (mediaController != null) {
                    mediaController.setEnabled(true);
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared();
                }
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            // Without a surface yet, the display is attached later in surfaceCreated.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // On failure the new player stays assigned but never prepares. start() then only sets
            // startWhenPrepared, and the queries keep their unprepared values.
            Log.e(FastVideoView.class.getSimpleName(), "Cannot open " + path + " : " + e.getMessage());
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setDefaultMediaController(Activity activity) {
        setMediaController(new MediaController(activity));
    }

    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(this);
        // A controller set before prepare starts disabled and is enabled by onPrepared.
        mediaController.setEnabled(prepared);
    }

    /**
     * Pauses and leaves the controls showing, so the paused state can be seen.
     */
    public void pausePlayback() {
        pause();
        // Shows the controller only while attached, since the controller anchors to this view.
        if (mediaController != null && isAttachedToWindow()) {
            mediaController.show();
        }
    }

    /**
     * Stops and releases the player; a later start opens the same video again.
     */
    public void stopVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startWhenPrepared = false;
        seekWhenPrepared = -1;
    }

    @Override
    public void start() {
        // After stopVideo, the player is null but videoPath remains, so the same video is reopened
        // and prepares again. The call below then takes the not-prepared branch.
        if (mediaPlayer == null && videoPath != null) {
            setVideoPath(videoPath);
        }
        if (prepared) {
            mediaPlayer.start();
        } else {
            startWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        // Cancels a start queued before prepare, so a pause always wins over an earlier start.
        startWhenPrepared = false;
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        } else {
            seekWhenPrepared = ms;
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        // -1 and 0 stand in while unprepared, because the player's own values aren't valid before
        // prepare.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getBufferPercentage() {
        // Always reports full buffering.
        return 100;
    }

    @Override
    public boolean canPause() {
        return readFlag(Metadata.PAUSE_AVAILABLE);
    }

    @Override
    public boolean canSeekBackward() {
        return readFlag(Metadata.SEEK_BACKWARD_AVAILABLE);
    }

    @Override
    public boolean canSeekForward() {
        return readFlag(Metadata.SEEK_FORWARD_AVAILABLE);
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    /**
     * A flag the player's metadata leaves out counts as available.
     */
    private boolean readFlag(int flag) {
        if (PlayerMetadata.isAvailable() && PlayerMetadata.hasFlag(flag)) {
            return PlayerMetadata.getFlag(flag);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a touch-down toggles the controller, and only once the player is prepared.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mediaController != null && prepared) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        // Returning true consumes every event, so this view receives the rest of each gesture.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // Detaching keeps the player from drawing to a destroyed surface; the next surfaceCreated
        // reattaches it.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
