/*
 * Serves as the app's home screen. The user picks a video from an external file manager, the
 * system document picker, an in-app media list or the camera, and the chosen path goes to
 * VideoCutActivity through openVideoCutActivity. Pickers start with startActivityForResult and all
 * their results meet in onActivityResult, told apart by the static request codes; permission
 * prompts come back to onRequestPermissionsResult under codes 15, 16 and 17. The preferences
 * object must be set in onCreate before shouldShowInstallPrompt runs. onResume and onPause pair up
 * the wake lock, the parallax sensor and the loop that rotates the background.
 */
package video.format.converter.view;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.database.FilePathResolver;
import app.database.VideoFileUtils;
import app.videocut.CutProgressStore;
import app.videocut.MediaInfo;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mivoro.ShareAppDialog;
import com.mivoro.revertvideo.R;
import com.schibsted.spain.parallaxlayerlayout.ParallaxLayerLayout;
import com.schibsted.spain.parallaxlayerlayout.SensorTranslationUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Implements OnClickListener so the three rows of the overflow popup can all be routed to onClick,
 * which switches on the clicked view id.
 */
public class start_activity extends Activity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult tells results apart only by these
     * values, so they must stay distinct from each other.
     */
    private static Integer fileManagerRequestCode = 12321;
    private static Integer fileSelectRequestCode = 12345;
    private static Integer openDocumentRequestCode = 12346;
    private static Integer cameraRequestCode = 100;
    private static Integer videoCaptureRequestCode = 101; //used to handle result of video capture
    /**
     * Minimum gap between install prompts. shouldShowInstallPrompt multiplies it by 1000, giving
     * 86,400,000 ms, which still fits in an int.
     */
    private static int installRequestIntervalSeconds = 24 * 60 * 60;// one day
    Button moreButton;
    Button videoListButton;
    private PowerManager powerManager;
    PopupWindow popupWindow;
    private PowerManager.WakeLock wakeLock;
    private AdView adView;
    /**
     * Assigned in onCreate and read by shouldShowInstallPrompt, so it is null until onCreate has
     * run.
     */
    private SharedPreferences preferences = null;
    Button mediaButton;
    /**
     * Created in onCreate, then registered with the sensor in onResume and unregistered in
     * onPause.
     */
    SensorTranslationUpdater translationUpdater = null;
    /**
     * Package of the external file manager; openFileManager checks that it is enabled and starts
     * its BrowserActivity by explicit class name.
     */
    String fileManagerPackage = "com.mivoro.FileManager";
    Button browseButton;
    Button cameraButton;

    //variables to handle the background rotation
    private float rotationAngle = 360;
    /**
     * Bound to the thread that constructs the activity, so the runnable below runs on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Self-rescheduling loop: each run turns the ring image back by 1.5 degrees and posts itself
     * again 50 ms later, so one full turn takes 240 steps, about 12 seconds. onPause removes it
     * and onResume restarts it.
     */
    private Runnable rotationRunnable = new Runnable() {
        @Override
        public void run() {

            ((ImageView) findViewById(R.id.iv_rotating)).setRotation(rotationAngle);
            rotationAngle -= 1.5;
            // Keeps the angle in (0, 360]: from 1.5 it drops to 0, which wraps to 360, and any
            // overshoot below zero carries into the new value.
            if (rotationAngle <= 0) {
                rotationAngle = 360 + rotationAngle;
            }
            handler.postDelayed(this, 50);
        }
    };

    /**
     * Filled by prepareFeedback and read by submitFeedback, which may run later from
     * onRequestPermissionsResult, so the values must survive between the two calls.
     */
    private String feedbackEmail = "";
    private String feedbackTitle = "";
    private String feedbackMessage = "";

    /**
     * Asks for storage write access with request code 15, which onRequestPermissionsResult
     * handles. When the system says a rationale should be shown, only a toast appears and no
     * request is made.
     */
    private void requestStoragePermission() {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(start_activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(start_activity.this, "Write External Storage permission allows us to do store the video. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(start_activity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15);

        }
    }

    /**
     * Requests camera and audio together under code 16; onRequestPermissionsResult opens the
     * camera afterward whatever the outcome. If either permission calls for a rationale, only a
     * toast is shown.
     */
    private void requestCameraPermissions() {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(start_activity.this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(start_activity.this, Manifest.permission.CAMERA)) {
            Toast.makeText(start_activity.this, "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(start_activity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 16);

        }
    }

    /**
     * The code 17 result leads to submitFeedback in onRequestPermissionsResult.
     */
    private void requestAccountPermissions() {
        ActivityCompat.requestPermissions(start_activity.this, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS}, 17);
    }

    /**
     * True only when account and contacts access are both granted; prepareFeedback uses this to
     * choose between submitting at once and asking first.
     */
    private boolean hasAccountPermissions() {
        int getAccountsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        int readContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

        if (getAccountsPermission == PackageManager.PERMISSION_GRANTED && readContactsPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private boolean hasStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Camera and audio must both be granted; the camera button opens CameraActivity directly only
     * in that case.
     */
    private boolean hasCameraPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (cameraPermission == PackageManager.PERMISSION_GRANTED &&
                audioPermission == PackageManager.PERMISSION_GRANTED
                ) {
            return true;
        }
        return false;
    }

    /**
     * The camera screen's result arrives in onActivityResult under cameraRequestCode; a result
     * code of 123 there starts the system video capture.
     */
    private void openCamera() {
        startActivityForResult(new Intent(this, CameraActivity.class), cameraRequestCode);
    }

    /**
     * Falls straight back to the system picker when the daily prompt is not due. Otherwise it
     * shows ShareAppDialog. A positive answer opens the store page for the file manager package,
     * and the picker opens only if the store cannot be started; a negative answer opens the
     * picker.
     */
    private void promptInstallFileManager() {
        if (!shouldShowInstallPrompt()) {
            openVideoPicker("");
            return;
        }

        new ShareAppDialog().showWithCallback(this, new ShareAppDialog.DialogCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    try {
                        // A store URI needs an installed store app; if there is none,
                        // ActivityNotFoundException leads to the toast and the picker.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fileManagerPackage));
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(start_activity.this, R.string.str_cant_start_activity, Toast.LENGTH_LONG).show();
                        openVideoPicker("");
                    }
                } else {
                    openVideoPicker("");
                }
            }
        });




    }

    /**
     * When the file manager package is enabled, starts its browser screen at the app's output
     * directory, and the chosen file returns under fileManagerRequestCode. When it is not enabled,
     * the install-prompt path runs instead.
     */
    private void openFileManager() {
        PackageManager pm = getPackageManager();
        if (!FilePathResolver.isPackageEnabled(fileManagerPackage, pm)) {
            promptInstallFileManager();
        } else {

            try {
                String initDir = VideoFileUtils.getOutputDirectory(this);
                final Intent intent = new Intent("android.intent.action.MAIN");
                intent.setClassName(fileManagerPackage, fileManagerPackage + ".BrowserActivity");

                // onActivityResult reads the selected path back from the same FileName key.
                intent.putExtra("BrowserType", 1001);
                intent.putExtra("FileName", initDir);

                startActivityForResult(intent, fileManagerRequestCode);

            } catch (Exception e) {

                Toast.makeText(getApplicationContext(), "Could not find File Manager. " + e.getMessage().toString(), Toast.LENGTH_SHORT).show();

            }
        }
    }


    /**
     * Returns true at most once per interval and stores the current time when it does, so each
     * call that returns true uses up the prompt. Example: with the last prompt at time T, a call
     * at T plus one hour returns false, while a call at T plus 25 hours returns true and stores
     * the new time. A stored 0 means no prompt has been shown yet.
     */
    private boolean shouldShowInstallPrompt() {
        long timeNow = System.currentTimeMillis();
        long requestTime = preferences.getLong("last_install_fm_request", 0);
        if (requestTime == 0 || (timeNow - requestTime) > (installRequestIntervalSeconds * 1000)) {
            preferences.edit().putLong("last_install_fm_request", timeNow).apply();
            return true;
        }
        return false;
    }

    /**
     * Runs the request on a new thread because Android forbids network I/O on the main thread.
     * Both timeouts are 3 s, and failures are only logged, so the caller never learns whether the
     * request succeeded.
     */
    private void sendGetRequest(final String urlStr) {
        Thread t = new Thread() {
            public void run() {
                StringBuffer chaine = new StringBuffer("");

                HttpURLConnection connection = null;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                try {
                    URL url = new URL(urlStr);

                    connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("GET");

                    connection.setConnectTimeout(3000);//3 secondes

                    connection.setReadTimeout(3000);//3 secondes


                    inputStream = connection.getInputStream();

                    inputStreamReader = new InputStreamReader(inputStream);

                    bufferedReader = new BufferedReader(inputStreamReader);
                    String ligne = "";
                    while ((ligne = bufferedReader.readLine()) != null) {

                        chaine.append(ligne);

                    }

                } catch (MalformedURLException e) {

                    Log.e("ERROO:", e.getMessage(), e);

                } catch (IOException e) {

                    Log.e("ERROR:", e.getMessage(), e);

                } finally {
                    // Readers close before the connection disconnects; each is checked for null
                    // because an early exception can leave any of them unset.
                    try {

                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                        if (inputStreamReader != null) {

                            inputStreamReader.close();

                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        Log.e("ERROR:", e.getMessage(), e);
                    }
                }

            }
        };
        t.start();
    }

    /**
     * Returns null when the path is null, empty, missing or a directory, or when the file cannot
     * be opened. Once the file opens, a MediaInfo is always returned: if metadata extraction
     * throws, size and resolution stay unset and duration falls back to 0.
     */
    public static MediaInfo readVideoInfo(Context ctx, String dataPath) {
        if (dataPath == null || dataPath.isEmpty())
            return null;

        File sourcefile = new File(dataPath);

        if (!sourcefile.exists() || sourcefile.isDirectory())
            return null;



        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(sourcefile);
        } catch (FileNotFoundException e) {
            Log.e(start_activity.class.getSimpleName(), "FileNotFound Exception : " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(start_activity.class.getSimpleName(), "IOException : " + e.getMessage());
            return null;
        }

        FileDescriptor descriptor = null;
        try {
            // The retriever is given the open descriptor rather than the path; the finally block
            // below closes the stream after release.
            descriptor = inputStream.getFD();
        } catch (IOException e) {
            Log.e(start_activity.class.getSimpleName(), "IOException : " + e.getMessage());
            return null;
        }

        MediaInfo mediaInfo = new MediaInfo();
        long duration = 0;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {

            metadataRetriever.setDataSource(descriptor);
            String resolutionHeight = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String resolutionWidth = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String strDuration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Missing or non-numeric duration metadata leaves duration at 0; Long.parseLong throws
            // NumberFormatException for null as well, so that case is also caught.
            try {
                duration = Long.parseLong(strDuration);
            } catch (NumberFormatException e) {
            }

            // Stored as the raw byte count, e.g. "1048576"; formatSize rewrites it below.
            mediaInfo.size = String.format("%d", sourcefile.length());
            // Width comes first, so 1920 and 1080 give "1920x1080"; if a key is absent,
            // String.format prints null in its place.
            mediaInfo.resolution = String.format("%sx%s", resolutionWidth, resolutionHeight);
        } catch (IllegalArgumentException e) {
            Log.e(start_activity.class.getSimpleName(), "Argument Exception thrown : " + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(start_activity.class.getSimpleName(), "Runtime Exception thrown : " + e.getMessage());
        } finally {
            try {
                metadataRetriever.release();
                inputStream.close();
            } catch (IOException e) {
            }
        }

        mediaInfo.dataPath = dataPath;
        // formatDuration receives the retriever's duration in milliseconds, or 0 if it could not
        // be read.
        mediaInfo.duration = mediaInfo.formatDuration(duration);
        mediaInfo.formatSize();

        return mediaInfo;

    }

    /**
     * If no app can handle the URL, a toast appears and the video picker opens instead.
     */
    public void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, R.string.str_cant_start_activity, Toast.LENGTH_LONG).show();
            openVideoPicker("");
        }

    }

    /**
     * Builds a query string from the first account whose name matches an e-mail pattern, the
     * profile display name, the app name and the fields saved by prepareFeedback, then sends it
     * with sendGetRequest. Each key and value is URL-encoded as UTF-8.
     */
    private void submitFeedback() {
        String emailCSV = "";
        String appName = getResources().getString(R.string.app_name);
        AccountManager manager = AccountManager.get(this);
        Pattern checkEmail = Patterns.EMAIL_ADDRESS;

        String name = "";
        Account[] accounts = manager.getAccounts();

        // use the first account that looks like an e-mail address
        for (Account account : accounts) {
            if (checkEmail.matcher(account.name).matches()) {
                // The trailing semicolon stays in the value sent as from.
                emailCSV = account.name + ";";
                break;
            }
        }


        try {
            // Reading the profile needs contacts access; a SecurityException is swallowed and the
            // name stays empty.
            Cursor c = getApplication().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    String displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if (displayName != null) {
                        name = displayName;
                    }
                }
                c.close();
            }
        } catch (SecurityException e) {
        }
        // Falls back to the account name's part before @; for example "user@host;" gives "user".
        if (name.isEmpty() && !emailCSV.isEmpty()) {
            String[] parts = emailCSV.split("@");
            if (parts.length > 0 && parts[0] != null) {
                name = parts[0];
            } else {
                name = "Unknown";
            }
        }

        //send message to server
        String data = "";
        try {
            data += URLEncoder.encode("from", "UTF-8") + "=" + URLEncoder.encode(emailCSV, "UTF-8");
            data += "&" + URLEncoder.encode("app", "UTF-8") + "=" + URLEncoder.encode(appName, "UTF-8");
            data += "&" + URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(name, "UTF-8");
            data += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(feedbackEmail, "UTF-8");
            data += "&" + URLEncoder.encode("title", "UTF-8") + "=" + URLEncoder.encode(feedbackTitle, "UTF-8");
            data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(feedbackMessage, "UTF-8");


        } catch (UnsupportedEncodingException e) {
        }

        sendGetRequest("https://www.feedback-service.example/webservices/feedback.php?" + data);


    }

    /**
     * Stores the feedback and submits it at once when account permissions are already held;
     * otherwise submission waits for the code 17 permission result. The message is trimmed, and
     * any trailing run of line breaks and following whitespace is removed.
     */
    public void prepareFeedback(String email, String title, String message) {
        feedbackEmail = email;
        feedbackTitle = title;
        feedbackMessage = message.trim();
        feedbackMessage = feedbackMessage.replaceAll("([\\n\\r]+\\s*)*$", "");
        if (hasAccountPermissions()) {
            submitFeedback();
        } else {
            requestAccountPermissions();
        }
    }

    /**
     * Reads metadata first. A null result shows a toast, but VideoCutActivity still starts with
     * just the file name and the flags. onCreate passes tryRecovery as true when resuming an
     * interrupted reversal.
     */
    public void openVideoCutActivity(String inputFile, boolean fromFileManager, boolean tryRecovery) {
        MediaInfo mediaInfo = readVideoInfo(this, inputFile);
        if (mediaInfo == null) {
            Toast.makeText(this, "Could not open file " + inputFile, Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(this, VideoCutActivity.class);
        intent.putExtra("videofilename", inputFile);// video name
        if (mediaInfo != null) {
            intent.putExtra("videoresolution", mediaInfo.resolution);//resolution
            intent.putExtra("videosize", mediaInfo.size);//size
            intent.putExtra("videoduration", mediaInfo.duration);
        }
        intent.putExtra("fromfilemanager", fromFileManager);
        intent.putExtra("isfrommain", true);
        intent.putExtra("tryrecovery", tryRecovery);
        //close this activity before going to next one
        finish();

        // Starting after finish works because finish does not end this method; the home screen is
        // then absent from the back stack.
        startActivity(intent);//start the videocut activity


    }

    /**
     * Returns true only when the file existed, was deleted, and the media store delete did not
     * throw. The media store row is matched by its DATA column equal to the path, so the row is
     * removed even if the file was already gone.
     */
    public static boolean deleteVideoFile(Context ctx, String videoPath) {
        //delete the file and remove it from the media store
        File file = new File(videoPath);
        boolean res = false;
        if (file.exists()) {
            res = file.delete();
        }
        try {
            ctx.getContentResolver().delete(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{videoPath});

        } catch (SecurityException e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Below KitKat, uses ACTION_GET_CONTENT through a chooser with fileSelectRequestCode; from
     * KitKat on, uses ACTION_OPEN_DOCUMENT with openDocumentRequestCode. The same branch of
     * onActivityResult handles both codes.
     */
    public void openVideoPicker(String initDir) {

        Intent intent = new Intent();
        intent.setType("video/*");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select videos"), fileSelectRequestCode);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(intent, openDocumentRequestCode);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns one entry per selected item: the ClipData items on Lollipop and later when present,
     * otherwise the single data URI. Entries are whatever FilePathResolver gives for each URI, and
     * onActivityResult checks the first one for null or empty.
     */
    public static List<String> extractPaths(Context context, Intent intent) {

        List<String> paths = new ArrayList<>();
        boolean useOldMethod = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri tmpUri = clipData.getItemAt(i).getUri();

                    paths.add(FilePathResolver.getPath(context, tmpUri));
                }

                useOldMethod = false;
            }
        }
        if (useOldMethod) {
            Uri uri = intent.getData();
            // When resolution fails with a security or null-pointer exception, the raw URI path is
            // added instead, so the list still holds one entry.
            try {
                paths.add(FilePathResolver.getPath(context, uri));
            } catch (SecurityException e) {
                Toast.makeText(context, R.string.str_cant_read_file, Toast.LENGTH_LONG).show();
                Log.e(start_activity.class.getSimpleName(), "Security Exception : " + e.getMessage());
                paths.add(uri.getPath());
            } catch (NullPointerException e) {
                Toast.makeText(context, R.string.str_cant_read_file, Toast.LENGTH_LONG).show();
                Log.e(start_activity.class.getSimpleName(), "Null Pointer Exception : " + e.getMessage());
                paths.add(uri.getPath());
            }
        }
        return paths;
    }


    /**
     * All picker and camera results meet here. With RESULT_OK, the file manager, document picker
     * and video capture branches each resolve a path and open VideoCutActivity, and only the first
     * picked path is used. A result code of 123 for the camera request starts the system video
     * capture instead, whose result returns here under videoCaptureRequestCode. Other result
     * codes, including a cancel, do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras;

        if (resultCode == RESULT_OK) {
            if (requestCode == fileManagerRequestCode) {
                String selectedFilePath = "";
                extras = data.getExtras();
                if (extras != null) {
                    selectedFilePath = extras.getString("FileName");
                }
                openVideoCutActivity(selectedFilePath, true, false);

            }
            if ((requestCode == fileSelectRequestCode) || (requestCode == openDocumentRequestCode)) {

                String filePath = "Nothin";
                List<String> paths = extractPaths(this, data);

                if (!paths.isEmpty()) {
                    filePath = paths.get(0);
                }

                //check if it is a video file
                if((filePath == null) || (filePath.isEmpty())){
                    Toast.makeText(this, R.string.str_file_selection_issue, Toast.LENGTH_LONG).show();
                    return;
                }
                openVideoCutActivity(filePath, false, false);
            }
            if (requestCode == videoCaptureRequestCode) {
                Uri uri = data == null ? null : data.getData();
                if (uri != null) {
                    MediaInfo mediaInfo = new MediaInfo();

                    // resolvePath turns the captured content URI into a file path, and the toast
                    // shows both.
                    String path = mediaInfo.resolvePath(this, uri);
                    Toast.makeText(this, "URI = " + uri.getEncodedPath() + " :: " + path, Toast.LENGTH_LONG).show();
                    openVideoCutActivity(path, false, false);
                }
            }

        }else if(resultCode == 123){
            if(requestCode == cameraRequestCode){
                Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                String warningString = "";

                // resolveActivity guards against devices that have no app for
                // ACTION_VIDEO_CAPTURE, where startActivityForResult would otherwise throw.
                if (videoCaptureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        startActivityForResult(videoCaptureIntent, videoCaptureRequestCode);
                    } catch (SecurityException e) {
                        warningString = "Could not get access to Camera. Please make certain you have access rights set for this app or select a video using the FileManager.";
                        Toast.makeText(this, warningString, Toast.LENGTH_LONG).show();
                    }
                } else {
                    warningString = "Could not find appropriate camera app.";
                    Toast.makeText(this, warningString, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the three rows of the overflow popup. Share sends a plain-text invite through a
     * chooser, rate calls AppRater.init with true where onCreate passes false, and more shows
     * MoreAppsDialog. Only the share row dismisses the popup here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llSetting:
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(
                        Intent.EXTRA_TEXT,
                        "Try this awesome application "
                                + getResources().getString(R.string.app_name)
                                + " .click the link to download now"
                                + " http://play.google.com/store/apps/details?id="
                                + this.getPackageName());
                startActivity(Intent.createChooser(i, "Share using"));
                popupWindow.dismiss();
                break;
            case R.id.llRate:
                AppRater.init(this, true);
                break;

            case R.id.llMore:
                new MoreAppsDialog().setup(this, true);
                break;
            default:
                break;
        }

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        // Must be set before anything calls shouldShowInstallPrompt, including openFileManager,
        // which the gotofilemanager extra below can reach.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Here, thisActivity is the current activity
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !hasStoragePermission()) {
            // Runtime permissions exist only from Marshmallow on; below that the manifest grant is
            // enough.
            requestStoragePermission();
        }

        long nativeHeap = Debug.getNativeHeapSize();
        long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
        long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);

        /* Setup the parallax view */
        ParallaxLayerLayout parallaxLayerLayout = (ParallaxLayerLayout) findViewById(R.id.parallax);
        // The sensor updater is registered in onResume and unregistered in onPause, not here.
        translationUpdater = new SensorTranslationUpdater(this);
        parallaxLayerLayout.setTranslationUpdater(translationUpdater);

        //resize the background image so that the rotating view does not throw off the background
        // while moving around
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ImageView img = (ImageView) findViewById(R.id.mainBackground);
        // Adds 100 px to each screen dimension; for example, a 1080x1920 screen gets a 1180x2020
        // image.
        img.getLayoutParams().height = displayMetrics.heightPixels + 100;
        img.getLayoutParams().width = displayMetrics.widthPixels + 100;

        //setup banner ads
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Passes false, whereas the rate row in onClick passes true.
        AppRater.init(this, false);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquired in onResume and released in onPause, so the screen stays on, at least dimmed,
        // while this screen is in front.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        //create required folders if not already existing
        String dirpath = VideoFileUtils.getOutputDirectory(this)
                +getResources().getString(R.string.folder_name);
        // Creates the app folder under the output directory and the segment folder inside it;
        // mkdirs also creates any missing parents, and its result is not checked.
        File file = new File(dirpath);
        if(!file.exists())file.mkdirs();
        file = new File(dirpath+"/"
                +getResources().getString(R.string.segment_folder_name));
        if(!file.exists())file.mkdirs();

        cameraButton = (Button) findViewById(R.id.button_camera);
        browseButton = (Button) findViewById(R.id.button_browse);
        mediaButton = (Button) findViewById(R.id.button_media);
        videoListButton = (Button) findViewById(R.id.button2);

        videoListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(start_activity.this, VideoListActivity.class);
                startActivity(intent);
            }
        });
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileManager();
            }
        });

        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Select a file to proceed
                Intent intent = new Intent(start_activity.this, SelectVideoActivity.class);
                startActivity(intent);
            }
        });



        // Check if the Camera feature is available.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Without a camera, the button is hidden and gets no listener.
            cameraButton.setVisibility(View.GONE);
        } else {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With both permissions, the camera opens at once; otherwise the permission
                    // result handler opens it after the prompt.
                    if(hasCameraPermissions()){
                        openCamera();
                    }else{
                        requestCameraPermissions();
                    }

                }
            });
        }


        //setup the popup menu
        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rel_outer);

        moreButton = (Button) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new popup is built on every press and replaces the field, so onClick dismisses
                // the most recent one.
                popupWindow = new PopupWindow(start_activity.this);
                // A non-null background, together with setOutsideTouchable below, lets a touch
                // outside dismiss the popup.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                // inflate your layout or dynamically add view
                LayoutInflater inflater = getLayoutInflater();
                View popupView = inflater.inflate(R.layout.popup_window, null);
                popupWindow.setContentView(popupView);

                LinearLayout setting = (LinearLayout) popupView.findViewById(R.id.llSetting);
                LinearLayout rate = (LinearLayout) popupView.findViewById(R.id.llRate);
                LinearLayout more = (LinearLayout) popupView.findViewById(R.id.llMore);
                setting.setOnClickListener(start_activity.this);
                rate.setOnClickListener(start_activity.this);
                more.setOnClickListener(start_activity.this);

                popupWindow.setFocusable(true);
                popupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAsDropDown(view, 0, 20);
            }
        });

        //select background image
        Random r = new Random();
        // nextInt(5) yields 0 to 4, one index per entry of the five-element array, so adding a
        // background means changing both.
        int randomChosenBkground = r.nextInt(5);
        ImageView backView = (ImageView) findViewById(R.id.mainBackground);
        int [] backgrounds =   {R.drawable.main_background_1,
                    R.drawable.main_background_2,
                    R.drawable.main_background_3,
                    R.drawable.main_background_4,
                    R.drawable.main_background_5};
        backView.setImageResource(backgrounds[randomChosenBkground]);



        //check if we got here by pressing 'back' back in the videocutting activity
        Bundle extras = getIntent().getExtras();
        // The gotofilemanager extra asks for the file manager to reopen right away.
        if (extras != null) {
            boolean backButtonPress = extras.getBoolean("gotofilemanager", false);
            if (backButtonPress) {
                openFileManager();
            }
        }

        //Start rotating background rings
        handler.postDelayed(rotationRunnable, 50);

        //check if there is something in progress
        final CutProgressStore progressStore = new CutProgressStore(this);
        // When CutProgressStore reports an unfinished step, the dialog asks whether to resume. Yes
        // reopens VideoCutActivity on the stored source with recovery on; no deletes the
        // intermediate cut, reversed, pre and post files and resets the store. Dismissing the
        // dialog without a button does neither.
        if(progressStore.hasPendingStep()){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            openVideoCutActivity(progressStore.getState().sourcePath, false, true);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            VideoCutActivity.deleteRecursive(start_activity.this, null);
                            //delete files
                            CutProgressStore.CutProgressState progressState = progressStore.getState();

                            // remove the files if they exists
                            Log.i(VideoCutActivity.class.getSimpleName(), "deleting : " + progressState.cutPath);
                            deleteVideoFile(start_activity.this, progressState.cutPath);
                            Log.i(VideoCutActivity.class.getSimpleName(), "deleting : " + progressState.reversedPath);
                            deleteVideoFile(start_activity.this, progressState.reversedPath);
                            Log.i(VideoCutActivity.class.getSimpleName(), "deleting : " + progressState.prePath);
                            deleteVideoFile(start_activity.this, progressState.prePath);
                            Log.i(VideoCutActivity.class.getSimpleName(), "deleting : " + progressState.postPath);
                            deleteVideoFile(start_activity.this, progressState.postPath);


                            // Reset comes last so the paths read from the state above are still
                            // there while the files are deleted.
                            progressStore.reset();
                            break;
                    }
                }
            };

            String yes = getResources().getString(R.string.yes);
            String no = getResources().getString(R.string.no);

            String noticeString = getResources().getString(R.string.str_reversal_interrupted);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(noticeString).setPositiveButton(yes, dialogClickListener)
                    .setNegativeButton(no, dialogClickListener).show();

        }
    }

    /**
     * Request codes 15, 16 and 17 match the storage, camera and account requests. The camera and
     * account cases go on to openCamera and submitFeedback whether or not access was granted; only
     * the logging depends on the grant. An empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 15: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("PERMISSION_LOG", "Permission Granted, Now you can use local drive .");
                } else {
                    Log.e("PERMISSION_LOG", "Permission Denied, You cannot use local drive .");
                }
                break;
            }
            case 16: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("PERMISSION_LOG", "Permission Granted, Now you can use the Camera.");
                } else {
                    Log.e("PERMISSION_LOG", "Permission Denied, You cannot use the Camera.");
                }

                // Index 1 is audio because the camera request lists CAMERA first and RECORD_AUDIO
                // second.
                if (grantResults.length > 1
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("PERMISSION_LOG", "Permission Granted, Now you can record Audio.");
                } else {
                    Log.e("PERMISSION_LOG", "Permission Denied, You cannot record Audio.");
                }
                openCamera();
                break;
            }
            case 17:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (grantResults.length > 1
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Log.e("value", "Permission Granted, Now you can get user information.");
                    }
                } else {
                    Log.e("value", "Permission Denied, You cannot get user information.");
                }
                submitFeedback();
                break;
            }
            default:break;
        }
    }

    /**
     * Reverses onResume: releases the wake lock, stops sensor updates and removes the pending
     * rotation step, so nothing keeps running while the screen is hidden.
     */
    @Override
    protected void onPause() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        super.onPause();
        translationUpdater.unregisterSensorManager();
        handler.removeCallbacks(rotationRunnable);
    }

    @Override
    protected void onResume() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        super.onResume();
        translationUpdater.registerSensorManager();
        // Removing first keeps a single rotation chain. onCreate has already posted one, and
        // without this removal the first resume would start a second chain and double the turning
        // speed.
        handler.removeCallbacks(rotationRunnable);
        handler.postDelayed(rotationRunnable, 50);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }


}
