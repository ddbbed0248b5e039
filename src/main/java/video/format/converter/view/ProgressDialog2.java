/*
 * Shows a non-cancelable progress dialog for a multi-pass render, polling the native FFmpeg
 * progress every 500 ms and mapping it onto a single 0-100 overall percentage. The owning activity
 * drives it through setPass, setMaxProgress and setForcedProgress. A Timer thread posts
 * progressUpdater to the UI thread, which reads those fields, refreshes the message and calls
 * updateProgress. The Pause and Cancel buttons call back into the activity, and Cancel does so
 * only after a confirmation alert.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.mivoro.FFmpeg;
import com.mivoro.revertvideo.R;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialog2 
		extends
		Dialog
		implements
		android.view.View.OnClickListener, DialogInterface.OnDismissListener
 {

	private AdView adView;
	
	public VideoCutActivity activity = null;
	/**
	 * Scale of FFmpeg's raw progress for the passes that divide by it; a value of 100 means the
	 * raw values are already percentages.
	 */
	private double maxProgress = 100.0;
	/**
	 * Any non-zero value overrides the pass mapping entirely; 0.0 means no value is forced.
	 */
	private double forcedProgress = 0.0;
	
	private int maxPass = 4;
	private int pass = 0;
	/**
	 * Resource id of the message last written to the text view; starting at 0 forces the first
	 * tick to write messageRes.
	 */
	private int shownTextRes = 0;
	private int messageRes = R.string.preparing_video;

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			double progress = 0.0;
			// If the native library can't load, progress stays 0 and the mapping still runs.
			try {
				progress = FFmpeg.getProgress();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} catch (ExceptionInInitializerError e) {
				e.printStackTrace();
			}
			// The text is rewritten only when the message changes. shownTextRes is updated only
			// once the view is found, so a missing view is retried on the next tick.
			if (messageRes != shownTextRes) {
				TextView dialogText = (TextView)findViewById(R.id.txt_dia);
				if (dialogText != null) {
					String text = "Please wait, " + activity.getResources().getString(messageRes);
					dialogText.setText(text);
					shownTextRes = messageRes;
				}
			}

			double newProgress=0.0;
			
			// With maxProgress 100 and a raw value of 40, pass 0 gives 10, pass 1 gives 18.33,
			// pass 2 gives 26.67, pass 3 gives 35 (it ignores maxProgress), pass 5 gives 85 and
			// pass 6 gives 97.5.
			if (forcedProgress != 0.0) {
				newProgress = forcedProgress;
			} else if (pass == 0) {
				newProgress = progress * 25 / maxProgress;
				if (newProgress > 0 )
					messageRes = R.string.preparing_video;
			} else if (pass == 1) {
				newProgress = (progress * 25 / maxProgress) + 100.0 * 1 / 12;
			} else if (pass == 2) {
				newProgress = (progress * 25 / maxProgress) + 100.0 * 2 / 12;
			} else if (pass == 3) {
				newProgress = 25 + progress / 4;
			} else if (pass == 5) {
				newProgress = (progress / 4 * 100 / maxProgress) + 75;
			} else if (pass == 6) {
				newProgress = (progress / 4 * 100 / maxProgress) + 87.5;
			} 
			else {
				// Covers pass 4 and any other value. With maxPass 4, pass 4 and a raw value of 20
				// give 100 + 5 = 105, which updateProgress clamps to 100.
				newProgress = (double) pass / maxPass * 100.0 + progress / maxPass;
			}
			Log.i("TORVIK", String.format("MultiPass=%d mMaxProgress=%.4f mForcedProgress=%.4f MaxPass=%d  B4 = %.4f aft=%.4f", pass, maxProgress, forcedProgress, maxPass, progress, newProgress));
			updateProgress(newProgress);
		}
	};

	public ProgressDialog2(Activity _activity) {
		super(_activity);
		activity = (VideoCutActivity)_activity;
	}
	
	private void confirmCancel() {
		String alertText = activity.getResources().getString(R.string.str_really_cancel);
		new AlertDialog.Builder(activity)
	    .setMessage(alertText)
	    .setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Blocks touches on the progress dialog so Pause and Cancel can't be pressed again
				// while the render cancels.
				ProgressDialog2.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
				btn_cancel.setText(getContext().getResources().getString(R.string.canceling));
				activity.cancelRender();
			}
		}).setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	private void updateProgress(double progress) {  
		// Only the upper end is clamped. The bar receives the percentage times 100, so 37.5 % is
		// sent as 3750.
		double clampedProgress = progress > 100 ? 100.0: progress;
		TextView transText = (TextView) findViewById(R.id.trans_text);
		transText.setText(String.format("%.1f %%", clampedProgress));
		ProgressBar transProgress = (ProgressBar)findViewById(R.id.trans_progress);
		transProgress.setProgress((int)(clampedProgress * 100));
 	}

	public double getMaxProgress() {
		return maxProgress;
	}

	public void setForcedProgress(double forcedProgress) {
		this.forcedProgress = forcedProgress;
	}
	
	/**
	 * Takes effect on the next 500 ms tick; messageRes is a string resource shown after "Please
	 * wait, ".
	 */
	public void setPass(int pass, int messageRes) {
		this.messageRes = messageRes;
		this.pass = pass;
	}

	Timer timer = null;
	
	/**
	 * Timer tasks run off the UI thread, so each tick hops to it with runOnUiThread, because
	 * progressUpdater touches views. The first tick runs immediately.
	 */
	void startTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run() {
				activity.runOnUiThread(progressUpdater);
			}
		}, 0, 500);
	}
	
	public void setMaxProgress(double maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pause: {
			// togglePause returns the new state, and the label then offers the opposite action.
			boolean paused = activity.togglePause();
			Button btn_pause = (Button) findViewById(R.id.btn_pause);
			btn_pause.setText(paused? getContext().getResources().getString(R.string.str_continue) :  getContext().getResources().getString(R.string.pause) );
			break;
		}
		case R.id.btn_cancel: {
			confirmCancel();
			break;
		}
		default:
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.progress_dialog);

		Button pause = (Button) findViewById(R.id.btn_pause);
		Button cancel = (Button) findViewById(R.id.btn_cancel);

		pause.setOnClickListener(this);
		cancel.setOnClickListener(this);

		// Consumes the back key and every key-up event, so the progress dialog can't be backed out
		// of during a render.
		this.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// These are the dialog specified buttons, which can't go back
				// under any condition!
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						|| (event.getAction() == KeyEvent.ACTION_UP)) {
					return true;
				}
				return false;

			}
		});

		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		adView = (AdView) findViewById(R.id.adView);
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		adView.loadAd(adRequest);	
		
		// Polling starts only after setContentView, since progressUpdater looks up views from this
		// layout.
		startTimer();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

}
