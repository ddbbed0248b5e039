/*
 * Lets the user choose the output directory in a dialog and stores it both on the activity and in
 * CutProgressStore under "target_path". start must be called first, because it sets the activity
 * and package name that showDialog and the button handlers read. The field starts from the saved
 * path or the default output directory. Okay commits it, Default only fills in the external
 * storage root, and Browse launches an external file-manager app for a result. Okay and Dismiss
 * both clear the activity's targetPathPicker reference.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.database.FilePathResolver;
import app.database.VideoFileUtils;
import app.videocut.CutProgressStore;

import com.mivoro.revertvideo.R;

public class TargetPathPicker {

	private VideoCutActivity activity = null;
	private Dialog dialog = null;
	/**
	 * Static, so it keeps the package name from the latest start call across instances; it is sent
	 * to the file manager as SourcePackage.
	 */
	private static String sourcePackage = "";

	private String getTargetPath() {
		TextView textView = (TextView) dialog.findViewById(R.id.tv_target_path);
		return textView.getText().toString();
	}
	
	private void openFileManager() {
		Toast toast;
		// The toast is shown only on the two failure paths; a successful launch returns before
		// reaching it.
		if (!FilePathResolver.isPackageEnabled("com.mivoro.FileManager", activity.getPackageManager())) { 
			toast = Toast.makeText(activity, "You have to install FileManager in order to use this feature.\nFileManager can be foud here\nhttps://play.google.com/store/apps/details?id=com.mivoro.FileManager.", Toast.LENGTH_LONG);
		} else 
		{
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				// An explicit class name is used, so a missing activity throws at launch and lands
				// in the catch.
				intent.setClassName("com.mivoro.FileManager", "com.mivoro.FileManager" + ".BrowserActivity");
				intent.putExtra("BrowserType", 1004);
				intent.putExtra("RWOption", 2001);
				intent.putExtra("SourcePackage", sourcePackage);
				intent.putExtra("FileName", getTargetPath());
				activity.startActivityForResult(intent, 1222);
				return;
			} catch (Exception e) {
				toast = Toast.makeText(activity.getApplicationContext(), "Could not find File Manager. " + e.getMessage().toString(), Toast.LENGTH_SHORT);
			}
		}
		toast.show();		
	}
	
	public void showDialog(Activity _activity)
	{
		dialog = new Dialog(_activity);
		dialog.setTitle(_activity.getResources().getString(R.string.str_set_target_path));
		dialog.setContentView(R.layout.settings_dialog);
		final Dialog shownDialog = dialog;
		
		
		
		// If this throws NullPointerException, the dialog keeps its default background.
		try {
			shownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.semi_blue)));			
		} catch (NullPointerException e) {
		}

		String savedPath = activity.getTargetPath();
		// An empty saved path falls back to the default output directory for display only; nothing
		// is saved until Okay is pressed.
		if (savedPath.isEmpty())
			savedPath = VideoFileUtils.getOutputDirectory(activity);			

		TextView textView = (TextView)shownDialog.findViewById(R.id.tv_target_path);
		textView.setText(savedPath);
		
		Button okayBtn = (Button)shownDialog.findViewById(R.id.btn_okay); 
		okayBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				String path = getTargetPath();
				saveTargetPath(path);
				activity.setTargetPath(path);
				dialog.dismiss();
				// Clearing the activity's reference ends this picker's use; Dismiss does the same
				// without saving.
				activity.targetPathPicker = null;
			}
		});

		Button btn_dismiss = (Button)shownDialog.findViewById(R.id.btn_dismiss);
		btn_dismiss.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				activity.targetPathPicker = null;
			}
		});

		Button btn_default = (Button)shownDialog.findViewById(R.id.btn_default);
		btn_default.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Only fills in the field; the path is saved only when Okay is pressed.
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				TextView textView = (TextView) shownDialog.findViewById(R.id.tv_target_path);
				textView.setText(path);
			}
		});
		
		Button btn_browse = (Button) shownDialog.findViewById(R.id.btn_browse);
		btn_browse.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				openFileManager();
			}
		});

		dialog.show();
	}

	/**
	 * Writes a non-empty path into the open dialog and saves it at once, whereas Default waits for
	 * Okay. An empty path is ignored. showDialog must have run first so that dialog is set.
	 */
	void setTargetPath(String path) {
		if (path.isEmpty())
			return;
		TextView textView = (TextView) dialog.findViewById(R.id.tv_target_path);
		textView.setText(path);
		saveTargetPath(path);		
	}

	public void start(VideoCutActivity _activity) {
		activity = _activity;
		sourcePackage =  activity.getPackageName();
		showDialog(_activity);
	}

	void saveTargetPath(String path) {
		CutProgressStore store = new CutProgressStore(activity);
		store.putPreference("target_path", path);
	}
}
