/*
 * Shows a one-to-five-star rating prompt and decides, from counters kept in a private preferences
 * file, when it appears. init is the entry point: it stores the activity and package name in
 * static fields, checks the do-not-show flag and the net count of successful conversions, bumps a
 * launch counter and opens the dialog on qualifying launches. showRateDialog builds the dialog and
 * wires its buttons. Star taps go through updateStars, which records each star's state in its view
 * tag, and getRating reads those tags back. A rating of four or more opens the store page, a lower
 * one collects written feedback instead, and both paths set the flag that stops future prompts.
 */
package video.format.converter.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.FilePathResolver;

import com.mivoro.revertvideo.R;

import java.util.Timer;
import java.util.TimerTask;

public class AppRater {

	/**
	 * Package id of the running app, set by init and used as the store target by the rate actions.
	 */
	private static String packageName = "";
	/**
	 * The dialog currently built by showRateDialog; the static helpers below look up views through
	 * it, so they only work while it is set.
	 */
	private static Dialog dialog = null;
	private static boolean forceShow = false;
	private static String appName = "";
	/**
	 * Set by init. openStore, updateStars and sendFeedback go through it, so init must run before
	 * the dialog's buttons are used.
	 */
	private static start_activity activity = null;

	
	/**
	 * prefsEditor may be null, in which case no choice is persisted and the prompt can come back.
	 */
	public static void showRateDialog(Context c, final SharedPreferences.Editor prefsEditor) {
	    dialog = new Dialog(c);
	    final Dialog mDialog = dialog;
	    dialog.setTitle(c.getResources().getString(R.string.rate)+" "+appName);
	    dialog.setContentView(R.layout.app_rater);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(c.getResources().getColor(R.color.semi_blue)));
			
		TextView tv = (TextView)dialog.findViewById(R.id.tv_ifyou);
		tv.setText(c.getResources().getString(R.string.ifyouenjoy)+" "+appName+", "+c.getResources().getString(R.string.plsrate));
		
		tv = (TextView)dialog.findViewById(R.id.tv_rate);
		tv.setText(c.getResources().getString(R.string.rate)+" "+appName);
		
		// The extra row promoting the file-manager package is revealed only when that package is
		// not enabled on the device.
		if(!FilePathResolver.isPackageEnabled("com.mivoro.FileManager",c.getPackageManager())) {
			LinearLayout fileManagerRow = (LinearLayout)dialog.findViewById(R.id.ll_filemanager);
			fileManagerRow.setVisibility(View.VISIBLE);
			ImageButton fileManagerLink = (ImageButton)dialog.findViewById(R.id.ib_filemanager);
			fileManagerLink.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View imagebutton) {
					openStore("com.mivoro.FileManager");	
					
				}		
			});
		}
		
		
		ImageButton imageButton = (ImageButton)dialog.findViewById(R.id.ib_rate);
		imageButton.setOnClickListener(new OnClickListener() {
	    	@Override
	        public void onClick(View controlButton) {
	    		openStore(packageName);
	    		if(prefsEditor != null) {
	    			prefsEditor.putBoolean("dontshowagain", true);
	    			prefsEditor.commit();
	    		}
	    		mDialog.dismiss();
		    }     	
        });
				
		// Rating below four works in two steps: the first click reveals the feedback field and
		// relabels the button, and a second click, with the feedback already visible, sends it.
		// For example, tapping the third star makes getRating return 3, so the feedback path is
		// taken.
		Button button = (Button)dialog.findViewById(R.id.btn_rate);
		button.setText(c.getResources().getString(R.string.rate)+" "+appName);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View button) {
				int rating = getRating();
				if(rating >= 4) {
					openStore(packageName);
					if(prefsEditor != null) {
		    			prefsEditor.putBoolean("dontshowagain", true);
		    			prefsEditor.commit();
		    		}
					mDialog.dismiss();
				} else {
					TextView tvFeedback = (TextView)mDialog.findViewById(R.id.tv_feedback);
					if(tvFeedback.getVisibility() == View.GONE) {
						tvFeedback.setVisibility(View.VISIBLE);
						EditText etFeedback = (EditText)dialog.findViewById(R.id.et_feedback);
						etFeedback.setVisibility(View.VISIBLE);
						etFeedback.setFocusableInTouchMode(true);
						etFeedback.requestFocus();						
						Button rateButton = (Button)dialog.findViewById(R.id.btn_rate);
						rateButton.setText(R.string.send_feedback);
					} else {

						if(prefsEditor != null) {
			    			prefsEditor.putBoolean("dontshowagain", true);
			    			prefsEditor.commit();
			    		}
						sendFeedback();
						showThanks();
						
						// Leaves the thank-you text up for 2000 ms, then dismisses; cancelling the
						// timer inside its own task ends the timer thread.
						Timer delayTimer = new Timer();
						TimerTask timerTask = new TimerTask() {
							public void run() {
	
								dialog.dismiss();
								dialog = null;
								delayTimer.cancel();
							}
						};
						
						delayTimer.schedule(timerTask, 2000);
					}
				}
			}
		});
		
		// Dismissing does not set dontshowagain, so the prompt returns on a later qualifying
		// launch.
		button = (Button)dialog.findViewById(R.id.btn_dismiss);
		button.setOnClickListener(new OnClickListener() {
			@Override
	        public void onClick(View controlButton) {
	    		mDialog.dismiss();
			}     	

        });
		
		setStarListeners(dialog);
	    dialog.show();
	}


    
	public static void init(start_activity act, boolean force) {
		activity = act;
		forceShow = force;
	    packageName = activity.getPackageName();
	    final SharedPreferences.Editor prefsEditor;
	    SharedPreferences prefs = act.getSharedPreferences("apprater_rv", Context.MODE_PRIVATE);
		
	    // A forced call skips both gates below: the do-not-show flag and the conversion
	    // requirement.
	    if(!forceShow) {
		    boolean dontshow = prefs.getBoolean("dontshowagain", false);
		    if(dontshow)
		    	return;
		    
		    int convertsSuccess = prefs.getInt("convert_success", 0);
		    int convertFailed = prefs.getInt("failed_count", 0);
	
		    // Needs at least two more successful than failed conversions. For example, 5 successes
		    // and 3 failures give 2 and continue, while 4 and 3 give 1 and return without touching
		    // the launch counter.
		    int netSuccess = convertsSuccess - convertFailed;
		    
		    if(netSuccess < 2) {
		    	return;
		    }
	    }


		prefsEditor = prefs.edit();
	    // Increment launch counter

		long launchCount = prefs.getLong("launch_count", 0);
	    // The counter only advances on calls that passed the gates above. Counting from 1, the
	    // prompt fires at 3, 7, 11 and so on, because launchCount % 4 == 3.
	    launchCount++;
	    prefsEditor.putLong("launch_count", launchCount);

	    // Get date of first launch
	    Long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0); 
	    if (dateFirstLaunch == 0)
	    {
	            dateFirstLaunch = System.currentTimeMillis();
	            prefsEditor.putLong("date_firstlaunch", dateFirstLaunch);
	    }

	    // Date of the last prompt, initialised on first use
	    Long dateLastRated = prefs.getLong("date_lastrated", 0);
	    if (dateLastRated == 0)
	    {
	            dateLastRated = System.currentTimeMillis();
	            prefsEditor.putLong("date_lastrated", dateLastRated);
	    }
	    // With minDays at 0, the time test passes whenever the stored prompt time is not in the
	    // future.
	    long minDays = 0;
	    // Prompt on every fourth launch once the minimum delay has passed, or when forced
	    if ((launchCount % 4 == 3 && System.currentTimeMillis() >= dateLastRated + minDays) || forceShow)
	    {
	            appName = activity.getResources().getString(R.string.app_name);
	            // Stored before showing, so later time tests measure from this prompt.
	            prefsEditor.putLong("date_lastrated", System.currentTimeMillis());
	            showRateDialog(activity, prefsEditor);
	    }  

	    // Persists the counter and timestamps even when no prompt was shown; the dialog's buttons
	    // commit through the same editor later.
	    prefsEditor.commit();
	}

	/**
	 * Fills the first rating stars and empties the rest, tagging filled stars 1 and empty ones 10
	 * so getRating can read the state back. It also enables the rate button. For four or more
	 * stars it hides the feedback views and restores the rate label, which puts the rate button
	 * back on the store path.
	 */
	private static void updateStars(int rating) {
		ImageView iv;
		int[] starIds = {R.id.iv_star1,R.id.iv_star2,R.id.iv_star3,R.id.iv_star4,R.id.iv_star5};

		for(int j = 0; j < rating; j++) {
			iv = (ImageView)dialog.findViewById(starIds[j]);
			iv.setImageResource(R.drawable.single_star_1);
			iv.setTag(1);
		}
		
		Button button = (Button)dialog.findViewById(R.id.btn_rate);
		button.setEnabled(true);
		if(rating >=4) {
			 TextView tvFeedback = (TextView)dialog.findViewById(R.id.tv_feedback);
			 tvFeedback.setVisibility(View.GONE);
			 EditText etFeedback = (EditText)dialog.findViewById(R.id.et_feedback);
			 etFeedback.setVisibility(View.GONE);
			 button.setText(activity.getResources().getString(R.string.rate)+" "+appName);
		}
		
		for(int  j = rating; j < 5; j++) {
			iv = (ImageView)dialog.findViewById(starIds[j]);
			iv.setImageResource(R.drawable.single_star_0);
			iv.setTag(10);
		}
	}
	
	/**
	 * Each star's listener passes its 1-based position to updateStars.
	 */
	private static void setStarListeners(final Dialog dialog) {
		if (dialog == null) return;
		
		ImageView iv_star1 = (ImageView)dialog.findViewById(R.id.iv_star1);
		ImageView iv_star2 = (ImageView)dialog.findViewById(R.id.iv_star2);
		ImageView iv_star3 = (ImageView)dialog.findViewById(R.id.iv_star3);
		ImageView iv_star4 = (ImageView)dialog.findViewById(R.id.iv_star4);
		ImageView iv_star5 = (ImageView)dialog.findViewById(R.id.iv_star5);
		
		iv_star1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)	{
				updateStars(1);
			}
		});
		
		iv_star2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)	{
				updateStars(2);
			}
		});
		
		iv_star3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)	{
				updateStars(3);
			}
		});
		
		iv_star4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)	{
				updateStars(4);
			}
		});
		
		iv_star5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)	{
				updateStars(5);
			}
		});
	}
	
	/**
	 * Tries the store app's market URI first; if no activity can handle it, opens the store's web
	 * page for the same id.
	 */
	private static void openStore(String packageName) {
        try {
        	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
        	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }	
	}
	
	/**
	 * Returns the index of the first star tagged 10, which equals the number of filled stars; with
	 * no empty star it returns 5. Relies on each star carrying an Integer tag, as updateStars
	 * sets.
	 */
	private static int getRating() {
		
		int[] starIds = {R.id.iv_star1,R.id.iv_star2,R.id.iv_star3,R.id.iv_star4,R.id.iv_star5};
		ImageView ivStar; 
		for(int i=0; i< starIds.length;i++) {
			ivStar = (ImageView)dialog.findViewById(starIds[i]); 
			if((Integer) ivStar.getTag() == 10)
				return i;
		}
		return starIds.length; 
	}
	
	private static void sendFeedback() {
		EditText etFeedback = (EditText)dialog.findViewById(R.id.et_feedback);
		String strFeedback = etFeedback.getText().toString();
		// The body carries the numeric rating on its first line and the typed text after it.
		// Recipient, subject and body are then handed to the activity, which prepares the message.
		String body = String.format("RATING=%d\n TEXT: %s", getRating(), strFeedback);
        
		activity.prepareFeedback("feedback@apps.example", "Feedback from Reverse Video Magic", body);
	}
	
	/**
	 * Disables both buttons so nothing is sent or dismissed twice during the closing delay. It
	 * also hides the input and reuses the feedback label, set to 110 pixels high, for the
	 * thank-you text.
	 */
	private static void showThanks() {
		Button button = (Button)dialog.findViewById(R.id.btn_rate);
		button.setEnabled(false);
		button = (Button)dialog.findViewById(R.id.btn_dismiss);
		button.setEnabled(false);
		EditText etFeedback = (EditText)dialog.findViewById(R.id.et_feedback);
		etFeedback.setVisibility(View.GONE);
		TextView tvFeedback = (TextView)dialog.findViewById(R.id.tv_feedback);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvFeedback.getLayoutParams();
		params.height = 110;
		tvFeedback.setLayoutParams(params);
		tvFeedback.setText(R.string.thank_you);
	}	
}
