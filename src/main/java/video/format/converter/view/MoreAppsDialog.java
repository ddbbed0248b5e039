/*
 * Shows a dialog promoting up to three other apps, described by a JSON catalog downloaded each
 * time it is shown. setup stores the activity and app name and calls show, which builds the dialog
 * and starts fetchJson. The dialog is displayed only later, from parseMoreApps, once the catalog
 * has been read and parsed. fetchJson reads the catalog on a worker thread and posts parsing back
 * to the main looper, because parsing touches views. Each catalog entry fills one row through
 * loadAppEntry, and row icons download through IconLoader.
 */
package video.format.converter.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.FilePathResolver;

import com.mivoro.revertvideo.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MoreAppsDialog {
	/**
	 * Static, so the current dialog and activity are shared by every instance.
	 */
	private static Dialog dialog = null;
	private static String appName = "";
	private static start_activity activity = null;

	/**
	 * Catalog text written by the fetch thread and read by parseMoreApps on the main thread.
	 */
	String json = "";
	URL url = null;
	/**
	 * Package ids per row, index 0 to 2, filled by parseMoreApps and read by the icon click
	 * handlers.
	 */
	private String[] appPackages = new String[3];


	/**
	 * prefsEditor is not used here. Building the dialog does not show it, and a failed fetch or
	 * parse leaves it hidden.
	 */
	public void show(Context c, final SharedPreferences.Editor prefsEditor) {
		dialog = new Dialog(c);
		final Dialog mDialog = dialog;
		dialog.setTitle(c.getResources().getString(R.string.more_apps));
		dialog.setContentView(R.layout.more_apps);

		Drawable ic = new ColorDrawable(c.getResources().getColor(R.color.semi_blue));
		dialog.getWindow().setBackgroundDrawable(ic);

		TextView tv = (TextView)dialog.findViewById(R.id.tv_ifyou);
		tv.setText(c.getResources().getString(R.string.ifyouenjoy)+" "+appName+", "+c.getResources().getString(R.string.get_more));

		fetchJson();

		Button button = (Button)dialog.findViewById(R.id.btn_dismiss);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View controlButton) {
				mDialog.dismiss();
			}

		});
	}

	public void setup(start_activity act, boolean force) {
		appPackages[0] = "";
		appPackages[1] = "";
		appPackages[2] = "";
		activity = act;
		String packageName = activity.getPackageName();
		appName = activity.getResources().getString(R.string.app_name);

		SharedPreferences.Editor prefsEditor = null;

		show(activity, prefsEditor);
	}

	private static void openStore(String packageName) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
	 * Keys are read in order, so a missing key leaves it and the later fields "". An empty "show"
	 * parses as false and hides the row.
	 */
	private String loadAppEntry(int rowId, int iconButtonId, int textId, JSONObject entry) {
		String packageName = "";
		String iconUrl = "";
		String text = "";
		LinearLayout row = (LinearLayout)dialog.findViewById(rowId);
		ImageButton iconButton = (ImageButton)dialog.findViewById(iconButtonId);
		TextView tvAppDescription = (TextView)dialog.findViewById(textId);

		String show = "";
		try {
			iconUrl = entry.getString("icon");
			packageName = entry.getString("app_id");
			text = entry.getString("text");
			show = entry.getString("show");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		boolean installed = FilePathResolver.isPackageEnabled(packageName,activity.getPackageManager());

		// The row is visible only when "show" equals "true" (any case) and the app is not
		// installed yet.
		if(Boolean.parseBoolean(show) && !installed) {
			row.setVisibility(View.VISIBLE);
			tvAppDescription.setText(text);

			// The icon is fetched off the main thread; the listener below works before it arrives.
			IconLoader iconLoader = new IconLoader(iconButton);
			iconLoader.execute(iconUrl);

			iconButton.setOnClickListener(new OnClickListener() {
				@SuppressLint("NonConstantResourceId")
				@Override
				public void onClick(View imagebutton) {
					int id = imagebutton.getId();
					String openpkg = appPackages[0];

					// The package is picked at click time from appPackages by button id, so the
					// values parseMoreApps stores after this method returns are the ones used. An
					// unknown id falls back to slot 0.
					switch(id) {
						case R.id.ib_first_app:
							openpkg = appPackages[0];
							break;
						case R.id.ib_second_app:
							openpkg = appPackages[1];
							break;
						case R.id.ib_third_app:
							openpkg = appPackages[2];
							break;
					}
					openStore(openpkg);

				}
			});
		} else {
			row.setVisibility(View.GONE);
		}

		return packageName;
	}

	private boolean parseMoreApps() {
		Log.i("ALEX", "ENTER checkJSON");

		try {
			JSONObject jsonObject = new JSONObject(json);
			// Expected shape: ReverseVideo, then MoreApps, then first_app, second_app and
			// third_app objects. All three are fetched before any row is filled, so one missing
			// entry leaves every row untouched and the dialog unshown.
			JSONObject reverseVideo = jsonObject.getJSONObject("ReverseVideo");

			JSONObject moreApps = reverseVideo.getJSONObject("MoreApps");
			JSONObject first = moreApps.getJSONObject("first_app");
			JSONObject second = moreApps.getJSONObject("second_app");
			JSONObject third = moreApps.getJSONObject("third_app");

			appPackages[0] = loadAppEntry(R.id.first_app, R.id.ib_first_app, R.id.tv_first_app, first);
			appPackages[1] = loadAppEntry(R.id.second_app, R.id.ib_second_app, R.id.tv_second_app, second);
			appPackages[2] = loadAppEntry(R.id.third_app, R.id.ib_third_app, R.id.tv_third_app, third);

			Log.i("ALEX", "SHOW Dialog");
			// A BadTokenException here means the activity window can no longer host a dialog; it
			// is caught below and yields false.
			dialog.show();
		} catch (JSONException | WindowManager.BadTokenException | NumberFormatException ex) {
			return false;
		}

		return true;
	}

	private void fetchJson() {
		try {
			url = new URL("https://www.catalog.example/ReverseVideoMagic.json");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					// Lines are joined with their line breaks dropped.
					json = "";
					try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
						while ((line = in.readLine()) != null) {
							json = json + line;
						}
						Handler mainHandler = new Handler(Looper.getMainLooper());
						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
								parseMoreApps();
							}
						};
						mainHandler.post(myRunnable);
					} catch (FileNotFoundException e) {
						Handler mainHandler = new Handler(Looper.getMainLooper());
						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
								activity.openUrl("market://dev?id=DEVELOPER_ID");
							}
						};
						mainHandler.post(myRunnable);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Downloads one icon bitmap in the background and sets it on its button; on any failure the
	 * bitmap is null and the button's image is cleared.
	 */
	private class IconLoader extends AsyncTask<String, Void, Bitmap> {
		ImageButton iconButton;

		public IconLoader( ImageButton iconButton) {
			this.iconButton = iconButton;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap icon = null;
			try (InputStream in = new URL(urls[0]).openStream()) {
				icon = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return icon;
		}

		protected void onPostExecute(Bitmap result) {
			iconButton.setImageBitmap(result);
		}
	}
}
