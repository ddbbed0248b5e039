/*
 * Shows a non-cancelable dialog with four toggle buttons and an in-place checkbox, then hands the
 * chosen combination to the owning VideoCutActivity to start rendering. A button counts as
 * selected when its text colour equals the semi_red resource and as unselected otherwise, so the
 * colours are the only selection state. Each toggle goes through onClick and then
 * updateButtonColors, which adds selections to keep the choice consistent. Start and Cancel both
 * hide the activity's create dialog and dismiss this one, and Start then reads the four colours
 * and the checkbox.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.mivoro.revertvideo.R;

public class PostProcDialog extends Dialog
		implements
		android.view.View.OnClickListener, DialogInterface.OnDismissListener
 {

	private AdView adView;
	public VideoCutActivity activity = null;

	public PostProcDialog(Activity _activity) {
		super(_activity);
		// The cast means only a VideoCutActivity can open this dialog; any other Activity throws
		// ClassCastException here.
		activity = (VideoCutActivity)_activity;
	}
	
	/**
	 * Only ever turns buttons on. It fills gaps so the selected buttons form an unbroken run in
	 * the order orig1, rev1, orig2, rev2, and it selects rev1 if nothing is selected. For example,
	 * orig1 with rev2 gets orig2 here and rev1 at the end, and orig1 with orig2 gets rev1.
	 */
	private void updateButtonColors() {
		Button btn_rev1 = (Button) findViewById(R.id.btn_rev1);
		Button btn_orig2 = (Button) findViewById(R.id.btn_orig2);
		int color = activity.getResources().getColor(R.color.semi_red);
		if (isSemiRed(R.id.btn_orig1)) {
			if (isSemiRed(R.id.btn_rev2)) {
				btn_orig2.setTextColor(color);
			}
			else if (!isSemiRed(R.id.btn_orig2)) {
				return;
			}
		} else if (isSemiRed(R.id.btn_rev1)) {
			if (isSemiRed(R.id.btn_rev2)) {
				btn_orig2.setTextColor(color);
			}
			return;
		} else if (isSemiRed(R.id.btn_orig2) || isSemiRed(R.id.btn_rev2)) 
			return;
		
		// Reached when nothing is selected, or when orig1 is selected together with orig2 or rev2.
		btn_rev1.setTextColor(color);
	}
	
	/**
	 * Returns false for a button absent from the layout; otherwise compares the button's default
	 * text colour to semi_red.
	 */
	private boolean isSemiRed(int id) {
		Button button = (Button)findViewById(id);
		if (button == null)
			return false;
		
		int semiRed = activity.getResources().getColor(R.color.semi_red);
		int color = button.getTextColors().getDefaultColor();
		return color == semiRed;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_orig1: 
		case R.id.btn_rev1: 
		case R.id.btn_orig2: 
		case R.id.btn_rev2: {

			Button btn = (Button) findViewById(v.getId());
			
			int color;
			if (isSemiRed(v.getId()))
				color = activity.getResources().getColor(R.color.white);
			else
				color = activity.getResources().getColor(R.color.semi_red);
			
			btn.setTextColor(color);
			// Runs after the toggle so that a deselect leaving a gap, or an empty selection, is
			// undone at once.
			updateButtonColors();
			
			v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			break;
		}
		case R.id.btn_cancel: {
			activity.hideCreateDialog();
			dismiss();
			break;
		}
		case R.id.btn_start: {
			activity.hideCreateDialog();
			dismiss();
			CheckBox chk_implace = (CheckBox) findViewById(R.id.chk_implace);
			boolean o1, r1, o2, r2, inPlace;
			// The selection is read back from the button colours and passed to the activity
			// together with the checkbox state.
			o1 = isSemiRed(R.id.btn_orig1);
			r1 = isSemiRed(R.id.btn_rev1);
			o2 = isSemiRed(R.id.btn_orig2);
			r2 = isSemiRed(R.id.btn_rev2);
			inPlace = chk_implace.isChecked();
			activity.startRender(o1, r1, o2, r2, inPlace);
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
		setContentView(R.layout.postproc_dialog);

		Button orig1 = (Button) findViewById(R.id.btn_orig1);
		Button orig2 = (Button) findViewById(R.id.btn_orig2);
		Button rev1 = (Button) findViewById(R.id.btn_rev1);
		Button rev2 = (Button) findViewById(R.id.btn_rev2);
		Button cancel = (Button) findViewById(R.id.btn_cancel);
		Button start = (Button) findViewById(R.id.btn_start);

		orig1.setOnClickListener(this);
		orig2.setOnClickListener(this);
		rev1.setOnClickListener(this);
		rev2.setOnClickListener(this);
		cancel.setOnClickListener(this);
		start.setOnClickListener(this);

		CheckBox chk_implace = (CheckBox) findViewById(R.id.chk_implace);
		// Checking in-place selects the first three buttons and clears rev2, and unchecking
		// selects only rev1. updateButtonColors isn't run here because both results already form
		// an unbroken run.
		chk_implace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				LinearLayout lyt_implace = (LinearLayout) findViewById(R.id.lyt_implace);
				if (isChecked) {
					lyt_implace.setVisibility(View.VISIBLE);
					((Button)findViewById(R.id.btn_orig1)).setTextColor(activity.getResources().getColor(R.color.semi_red));
					((Button)findViewById(R.id.btn_rev1)).setTextColor(activity.getResources().getColor(R.color.semi_red));
					((Button)findViewById(R.id.btn_orig2)).setTextColor(activity.getResources().getColor(R.color.semi_red));
				} else {
					lyt_implace.setVisibility(View.GONE);
					((Button)findViewById(R.id.btn_orig1)).setTextColor(activity.getResources().getColor(R.color.white));
					((Button)findViewById(R.id.btn_rev1)).setTextColor(activity.getResources().getColor(R.color.semi_red));
					((Button)findViewById(R.id.btn_orig2)).setTextColor(activity.getResources().getColor(R.color.white));
				}
				((Button)findViewById(R.id.btn_rev2)).setTextColor(activity.getResources().getColor(R.color.white));
				buttonView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			}
		});
		
		// Consumes the back key and every key-up event, so together with setCancelable(false) the
		// dialog can't be backed out of.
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

		// Makes the window span the screen width and wrap its content height.
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Expects the layout to contain the adView; a fresh request is loaded each time the dialog
		// is created.
		adView = (AdView) findViewById(R.id.adView);
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

}
