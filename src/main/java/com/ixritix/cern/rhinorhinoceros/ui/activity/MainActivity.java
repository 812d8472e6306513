package com.ixritix.cern.rhinorhinoceros.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ixritix.cern.rhinorhinoceros.POJO.MediaRecParams;
import com.ixritix.cern.rhinorhinoceros.POJO.Resolution;
import com.ixritix.cern.rhinorhinoceros.R;
import com.ixritix.cern.rhinorhinoceros.broadcast_receivers.ServiceActionsReceiver;
import com.ixritix.cern.rhinorhinoceros.helpers.MediaProjectionHelper;
import com.ixritix.cern.rhinorhinoceros.service.RecorderService;
import com.ixritix.cern.rhinorhinoceros.utils.PathConvertor;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Objects;

/**
 * flow after launch (come back), check permission if we have or not, then
 * continue the process of service and screen sharing
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Every recorder setting is read from this one preference file. Keys and defaults come from
     * string resources.
     */
    static final String SHARED_PREFS = "sharedPref";

    //to handle the actions of notification
    private ServiceActionsReceiver mStopedReceiver;

    //MPM helper
    private MediaProjectionHelper mProjectionHelper;

    //file path after encoding it to not collide with internal coding of storage
    private String mOutputFileEncodedPath;

    //all recorder parameter
    private MediaRecParams mRecParams;

    //flags if USER ALLOWED PERMISSIONS or not
    //flag for screen sharing of MPM
    private boolean mHasPermissions;
    private boolean mIsRecording;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The permission answer arrives asynchronously, so this is true only when both permissions
        // were already granted before launch.
        mHasPermissions = askPermissions();
        init();
        setServiceStopedListener();
    }

    /**
     * initial state of the receiver and the projection helper
     */
    private void init() {
        mStopedReceiver = new ServiceActionsReceiver();
        mProjectionHelper = new MediaProjectionHelper(this);
    }

    /**
     * check if it's returning from service after pressing stop
     * in the notification, if re-access the app, the service will die
     * so this to stop/die the service in one click
     */
    private void setServiceStopedListener() {
        // Runs when the service broadcasts that Stop was pressed in the notification. Clearing
        // mIsRecording lets the start button work again.
        mStopedReceiver.setListener(() -> {
            mIsRecording = false;
            stopService(new Intent(getApplicationContext(), RecorderService.class));
        });
    }

    /**
     * register the receiver to the activity
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixritix.screenrecorder.ACTION_SERVICE_STOPED");
        // Not exported, so only this app's broadcasts are delivered. The service sets its own
        // package on the stop broadcast to match.
        ContextCompat.registerReceiver(this, mStopedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d(TAG, "onStart: ");

        /**
         * creates recorder parameters, each time the app comes from the
         * setting, this should be creates with the new setting
         */
        createRecParams();
    }

    /**
     * all the recorderParameter state are pulled from a SharedPreference
     * change here means changing the recorder parameters
     */
    private void createRecParams() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

        String resolution = sharedPreferences.getString(getResources().getString(R.string.resolution_key), getResources().getString(R.string.resolution_default_value));

        mOutputFileEncodedPath = sharedPreferences.getString(getResources().getString(R.string.path_key), getResources().getString(R.string.path_default_value));

        String outputFileFormat = sharedPreferences.getString(getResources().getString(R.string.format_key), getResources().getString(R.string.format_default_value));
        // The output file path is derived from the stored encoded path and the chosen format.
        String outputFilePath = PathConvertor.getOutputFilePath(mOutputFileEncodedPath,outputFileFormat);
        // Rotation and density are captured at this moment and kept until onStart runs again.
        // Bitrate and framerate are stored as strings, so a non-numeric value throws
        // NumberFormatException here.
        this.mRecParams = new MediaRecParams(getWindowManager().getDefaultDisplay().getRotation(),
                getDisplayDensity(),
                Integer.parseInt(Objects.requireNonNull(sharedPreferences.getString(getResources().getString(R.string.bitrate_key)
                        , getResources().getString(R.string.bitrate_default_value)))),
                Integer.parseInt(Objects.requireNonNull(sharedPreferences.getString(getResources().getString(R.string.framerate_key)
                        , getResources().getString(R.string.framerate_default_value)))),
                sharedPreferences.getString(getResources().getString(R.string.format_key), getResources().getString(R.string.format_default_value)),
                sharedPreferences.getString(getResources().getString(R.string.codec_key), getResources().getString(R.string.codec_default_value)),
                outputFilePath, //path
                sharedPreferences.getBoolean(getResources().getString(R.string.is_record_key), true),
                getResolutionObj(resolution));
        Log.d(TAG, "createRecParams: ");
    }

    /**
     * @param resolution
     * @return a resolution object as formatted
     * @exception if resolution is bigger than real screen -> get the screen size
     */
    private Resolution getResolutionObj(String resolution) {
        Resolution _resolution;
        // Expects either the default value or a "<first>x<second>" string. Any other string
        // without "x" makes substring throw.
        if (resolution != null && resolution.equals(getResources().getString(R.string.resolution_default_value))) {
            //default value, pull screen's resolution
            int[] deviceResolution = getScreenSize();
            _resolution = new Resolution(deviceResolution[0], deviceResolution[1]);
        } else {
            int[] screenSize = getScreenSize();
            // The first number becomes the height and the second the width. For example,
            // "1280x720" on a 1080x2340 screen gives height 1280 and width 720; both fit, giving
            // Resolution(720, 1280).
            int realHeight = Integer.parseInt(resolution.substring(0, resolution.indexOf("x")));
            int realWidth = Integer.parseInt(resolution.substring(resolution.indexOf("x") + 1));
            // If either side exceeds the screen, the full screen size is used instead. For
            // example, "1920x1080" on a 720x1280 screen falls back to 720x1280.
            if (realWidth <= screenSize[0] && realHeight <= screenSize[1]) {
                _resolution = new Resolution(realWidth, realHeight);
            } else {
                _resolution = new Resolution(screenSize[0], screenSize[1]);
            }
        }
        return _resolution;
    }

    /**
     * At first -> check if it is recording, I.E onStart() of activity called
     * by returning from onPause()
     * at second -> obtain the intent for asking the OS the MEDIA PROJECTION SERVICE
     * via activityForResult
     * --
     *
     * @param view
     * @exception if not recording and no media projection, then ask OS for permission
     */
    public void btnStartClicked(View view) {
        ImageView startBtn = view.findViewById(R.id.btn_start);
        startBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_btn_touch));
        // Permissions are checked again on each press because they may have been revoked in
        // Settings since onCreate.
        if (!mIsRecording) {
            mHasPermissions = askPermissions(); // to protect from returning - > not asked for permissions
            if (mHasPermissions) {
                // Capture consent is requested only when the helper holds no projection. Request
                // code 1000 is matched in onActivityResult.
                if (mProjectionHelper.isMediaProjectionNull()) {
                    startActivityForResult(mProjectionHelper.getScreenCaptureIntent(), 1000);
                }
            } else {
                mHasPermissions = askPermissions();
            }
        }
    }

    /**
     * @param view
     * @exception if recording allows stopping
     */
    public void btnStopClicked(View view) {
        ImageView stopBtn = view.findViewById(R.id.btn_stop);
        stopBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_btn_touch));
        if (mIsRecording) {
            mIsRecording = false;
            stopService(new Intent(MainActivity.this, RecorderService.class));
        }
    }

    /**
     * @param view
     * check if the app has a video recording or not
     */
    public void onShowPathClicked(View view) {
        ImageView galleryBtn = view.findViewById(R.id.btn_gallery);
        galleryBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_btn_touch));
        openFile(PathConvertor.getFilesDirectory(mOutputFileEncodedPath));
    }

    /**
     * play a file of a certain path
     * @param path
     */
    public void openFile(String path) {
        File newFile = new File(path, "");
        // listFiles returns null when the folder does not exist or is not a directory, and an
        // empty array when it holds nothing. Both cases show the toast.
        if (newFile.listFiles() != null && newFile.listFiles().length != 0) {
            // The last entry returned by listFiles is the one opened.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newFile.listFiles()[newFile.listFiles().length - 1]).normalizeScheme();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The player reads the file through the content Uri; a file:// Uri is refused from Android 7 on.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndTypeAndNormalize(uri, "video/*");
            startActivity(Intent.createChooser(intent, "Open file with"));
        } else {
            Toast.makeText(this, "There is no files to show", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param view
     * open a SettingActivity upon clicked on ImageView click
     */
    public void onSettingsClicked(View view) {
        ImageView settingsBtn = view.findViewById(R.id.btn_settings);
        settingsBtn.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_btn_touch));
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mStopedReceiver);
    }

    /**
     * called after asking permissions
     * if result is okay, then push the recParams, resultCode and dataIntent to the Service
     * @param requestCode
     * @param resultCode
     * @param data
     * @exception
     * if okay -> the recording has started
     * if not -> not got permission, check again
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1000){
            // The extra keys must match those read in RecorderService.onStartCommand:
            // "dataIntent", "resultCode" and "recParams".
            if (resultCode == Activity.RESULT_OK) {
                //get the intent given by USER "who sure all the permissions"
                //intent to service
                Intent i = new Intent(this, RecorderService.class);
                //start case
                i.putExtra("dataIntent", data);
                //result code of the screen capture request
                i.putExtra("resultCode", resultCode);
                //recorder params
                i.putExtra("recParams", mRecParams);

                //from oreo (0), the context has introduce the startForegroundService()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //foreground service is app crashed if the app is just running in background
                    ContextCompat.startForegroundService(this, i);
                }else{
                    // Below O a plain start is enough. The O branch pairs with the startForeground
                    // call in RecorderService.onStartCommand.
                    startService(i);
                }
                mIsRecording = true;
                // Going to the home screen leaves this activity alive in the background while the
                // rest of the screen is recorded.
                minimizeApp();
            }
        }if (resultCode != Activity.RESULT_OK) {
            // This check sits outside the request code test, so any non-OK result clears the flag.
            // The next start press then asks for permissions again.
            mHasPermissions = false;
        }

    }

    /**
     * @exception put the whole app in background
     */
    private void minimizeApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * @return an array with (Width, Height)
     */
    private int[] getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, so this gives the full display size rather than
        // the app window.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realWidth = metrics.widthPixels;
        int realHeight = metrics.heightPixels;
        Log.d(TAG, "getScreenSize: " + realWidth + " " + realHeight);
        return new int[]{realWidth, realHeight};
    }

    /**
     * @return density by System (in Settings), use it as the same
     */
    private int getDisplayDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Only densityDpi is used, so the window-size fields of getMetrics do not matter here.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }

    /**
     * ask user for allowing permissions internal storage read and write ..
     * if has been recalled and checked "not give permission a few times" so that
     * should alert USER with DIALOG or --> SETTING APP to allow all permissions
     * @return permissions state
     */
    private boolean askPermissions() {
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRecordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
        // granted. For example, 0 + -1 = -1 triggers a request.
        if (permissionWrite + permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            // A rationale is due after an earlier denial that was not made permanent. In that case
            // the request waits for the Snackbar's ENABLE button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO)) {
                Snackbar.make(findViewById(android.R.id.content), R.string.label_permissions,
                        Snackbar.LENGTH_INDEFINITE).setAction("ENABLE",
                        v -> ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
                        }, 10)).show();
            } else {
                // Reached on a first request or after a permanent denial. In the latter case the
                // system answers with a denial and shows no dialog.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 10);
            }
        }else{
        return true;
        }
    // False whenever a request is pending. The outcome reaches onRequestPermissionsResult, which
    // sets mHasPermissions.
    return false;
    }

    /**
     * after asking permission this method will catch the result and treat it as expected
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @exception : not granting the permission, then a snackbar will pop up to enable
     * them later through SETTING ACTIVITY
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            // Same sum rule as askPermissions: both results must be 0. An empty array, as on a
            // cancelled request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                mHasPermissions = true;
            } else {
                Log.d(TAG, "onRequestPermissionsResult: ");
                mIsRecording = false;
                mHasPermissions = false;
                // From here the permissions can only be granted on the app's details screen in
                // system Settings.
                Snackbar.make(findViewById(android.R.id.content), R.string.label_permissions,
                        Snackbar.LENGTH_INDEFINITE).setAction("ENABLE", v -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The "package:" URI selects this app's details page.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // These flags keep the Settings screen out of this task's history and
                            // out of recents.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }).show();
            }
        }
    }
}
