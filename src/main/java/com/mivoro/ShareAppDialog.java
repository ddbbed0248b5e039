/*
 * Shows a share prompt dialog and reports the user's choice through DialogCallback. Accepting, by
 * the install button or by tapping the heart image, plays a heart animation and reports true after
 * it finishes. Declining dismisses the dialog at once and reports false. animationStarted links
 * the two paths, so a decline during the animation is ignored and repeated accepts schedule only
 * one dismissal.
 */
package com.mivoro;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivoro.revertvideo.R;

public class ShareAppDialog {
	private Activity activity = null;
    private Dialog dialog = null;
	private DialogCallback callback=null;
    private boolean animationStarted = false;
	private ImageView ivHeart = null;
	
	public interface DialogCallback {
		public void onResult(boolean accepted);
	}

    /**
     * Every accept replays the scale-and-fade. Only the first one schedules the dismissal and the
     * true result, 1600 ms later, so the 1500 ms animation ends first.
     */
    private void playHeartAnimation(){
        ivHeart.setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.iv_heart1).setVisibility(View.VISIBLE);

        ivHeart.bringToFront();
        dialog.findViewById(R.id.fl_share_me).invalidate();

        final ObjectAnimator heartScaleX = ObjectAnimator.ofFloat(ivHeart, "scaleX", 0, 2);
        final ObjectAnimator heartScaleY = ObjectAnimator.ofFloat(ivHeart, "scaleY", 0, 2);
        final ObjectAnimator heartFadeOut = ObjectAnimator.ofFloat(ivHeart, "alpha", 1f, 0);
        heartScaleX.setDuration(1500);
        heartScaleY.setDuration(1500);
        heartFadeOut.setDuration(1500);

        final AnimatorSet set = new AnimatorSet();
        set.play(heartScaleX).with(heartScaleY).with(heartFadeOut);
        set.start();
        if (animationStarted) {
            return;
        }
        animationStarted = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (callback!=null) {
                    callback.onResult(true);
                }
            }
        }, 1600);
    }
	
	/**
	 * A decline after an accept is ignored, because the dismissal that accept scheduled will
	 * report true.
	 */
	private void handleResult(boolean accepted) {
        if (accepted) {
            playHeartAnimation();
        } else if (!animationStarted) {
            dialog.dismiss();
            if (callback!=null) {
                callback.onResult(accepted);
            }
        }
	}

	/**
	 * Reads the activity stored by showWithCallback for the package name and the background
	 * colour, so that field must be set before this runs. animationStarted is reset for each new
	 * dialog.
	 */
	public void show(Activity activity) {
		this.activity.getPackageName();
		dialog = new Dialog(activity);
		animationStarted = false;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.install_file_manager);
		try {
			// If the dialog has no window, this throws and the dialog keeps its default
			// background.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.activity.getResources().getColor(R.color.light_blue)));
		}catch(NullPointerException ex){}

		Button btn = (Button)dialog.findViewById(R.id.btn_install);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleResult(true);
			}
		});
		btn = (Button)dialog.findViewById(R.id.btn_dismiss);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleResult(false);
			}
		});
        ivHeart = (ImageView) this.dialog.findViewById(R.id.iv_heart);
        // Consumes every touch and treats only the finger lifting as an accept.
        ivHeart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked()==MotionEvent.ACTION_UP) {
                    handleResult(true);
                }
                return true;
            }
        });
		final Context context = this.dialog.getContext();
		String text = context.getResources().getString(R.string.please_share_this_app);
		TextView tv = (TextView)this.dialog.findViewById(R.id.tv_share_this_app);
        // The string resource is rendered as HTML markup.
        tv.setText(Html.fromHtml(text));
        this.dialog.show();
	}

	public void showWithCallback(Activity activity,DialogCallback callback) {
		this.activity=activity;
		this.callback=callback;
		show(this.activity);
	}

}
