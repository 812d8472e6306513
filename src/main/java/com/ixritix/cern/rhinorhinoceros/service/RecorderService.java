package com.ixritix.cern.rhinorhinoceros.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ixritix.cern.rhinorhinoceros.POJO.MediaRecParams;
import com.ixritix.cern.rhinorhinoceros.R;
import com.ixritix.cern.rhinorhinoceros.broadcast_receivers.RecordControllerReceiver;
import com.ixritix.cern.rhinorhinoceros.helpers.MediaProjectionHelper;
import com.ixritix.cern.rhinorhinoceros.helpers.MediaRecorderHelper;
import com.ixritix.cern.rhinorhinoceros.ui.activity.MainActivity;

import java.io.File;

/**
 * @enum REQ_CODE : request code of the pending intent that opens the app
 * @enum TAG : for log statement
 * @property mRecordControllerReceiver : a receiver for the notification's action
 * @property mControllerRemoteView : view for the notification (on pause, on resume, on stop)
 * @property mNotificationManager : to handle the notifications with the service
 * @property mNotification : notification object
 * @property mProjectionHelper : project screen, to help the creation of the mediaprojection objects
 *
 * the main service, for recording while off the app main screen (Minimized or app not used)
 * and start as a foreground to not be killed by system
 *
 * the notification offers PAUSE, RESUME and STOP, handled through the RecordControllerReceiver
 */
public class RecorderService extends Service {

    /**
     * Request code for the content intent that reopens MainActivity. It is an activity
     * PendingIntent, so it stays separate from the broadcast ones that use 1003.
     */
    private static final int REQ_CODE = 1;
    private static final String TAG = "RecorderService";

    //broadcast receiver
    private RecordControllerReceiver mRecordControllerReceiver;

    //remoteViews
    private RemoteViews mControllerRemoteView;

    //Notification manager, notification
    private NotificationManagerCompat mNotificationManager;
    private NotificationCompat.Builder mNotification;

    //projection helper, create the object of media projection and media recorder
    private MediaProjectionHelper mProjectionHelper;

    //--------------Overriding methods---------------
    public RecorderService(){
        // Created in the constructor so the instance exists before onCreate registers it and
        // attaches the listener.
        mRecordControllerReceiver = new RecordControllerReceiver();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        // The RemoteViews must exist before createNotification runs, because the builder keeps
        // that reference for its content views. Built in the other order, the notification would
        // get null views.
        init();
        createIntentFilters();
        settingUpControllerRemoteViews();
        createNotification();
        setCallbacksForControllerAction();
    }

    private void init() {
        mProjectionHelper = new MediaProjectionHelper(this);
        mNotificationManager = NotificationManagerCompat.from(this);
    }

    /**
     * to push the action of the notifications (pause, resume and stop) into the receiver
     */
    private void createIntentFilters() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixritix.screenrecorder.ACTION_STOP");
        intentFilter.addAction("com.ixritix.screenrecorder.ACTION_PAUSE");
        intentFilter.addAction("com.ixritix.screenrecorder.ACTION_RESUMES");
        // Not exported, so only broadcasts from this app reach the receiver. The button intents
        // below set this package to match.
        ContextCompat.registerReceiver(this, mRecordControllerReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * regarding the notification's actions (pause, resume, stop) are view outside of our process
     * are to be used from a RemoteViews object, return to the app via pending intent
     */
    private void settingUpControllerRemoteViews() {
        mControllerRemoteView = new RemoteViews(getPackageName(), R.layout.notification_recorder_controller);

        //intent to stop action
        Intent stopIntent = new Intent("com.ixritix.screenrecorder.ACTION_STOP");
        stopIntent.setPackage(getPackageName());
        // All three use request code 1003, but their actions differ, so the system keeps three
        // distinct PendingIntents. FLAG_CANCEL_CURRENT replaces any left over from an earlier
        // service instance.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),1003, stopIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //intent to pause action
        Intent pauseIntent = new Intent("com.ixritix.screenrecorder.ACTION_PAUSE");
        pauseIntent.setPackage(getPackageName());
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(),1003, pauseIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //intent to resume action
        Intent resumeIntent = new Intent("com.ixritix.screenrecorder.ACTION_RESUMES");
        resumeIntent.setPackage(getPackageName());
        PendingIntent resumePendingIntent = PendingIntent.getBroadcast(getApplicationContext(),1003, resumeIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mControllerRemoteView.setOnClickPendingIntent(R.id.iv_btn_stop, stopPendingIntent);
        mControllerRemoteView.setOnClickPendingIntent(R.id.iv_pause, pausePendingIntent);
        mControllerRemoteView.setOnClickPendingIntent(R.id.iv_resume, resumePendingIntent);
    }

    /**
     * pendingIntent to MainActivity, for opening the app
     * all-setting up to build the notification object
     */
    private void createNotification() {
        //to open the app main screen
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, REQ_CODE, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //setting up for notification's channel into notification
        mNotification = new NotificationCompat.Builder(this, "serviceChannel");
        // On Android O and later the notification is shown only if a channel with the id given to
        // the builder has been registered.
        mNotificationManager.createNotificationChannel(new NotificationChannelCompat.Builder("serviceChannel",
                NotificationManagerCompat.IMPORTANCE_HIGH).setName(getString(R.string.channel_name)).build());
        mNotification.setSmallIcon(R.drawable.ic_videocam_black_24dp);
        mNotification.setCustomContentView(mControllerRemoteView);
        mNotification.setCustomBigContentView(mControllerRemoteView);
        mNotification.setContentIntent(openPendingIntent);
        // Ongoing, so the user cannot swipe the notification away while recording.
        mNotification.setOngoing(true);
        // Pause and resume repost id 80. This keeps those updates silent after the first alert.
        mNotification.setOnlyAlertOnce(true);
        mNotification.setCustomHeadsUpContentView(mControllerRemoteView);

        //for version that android N & up to show notification as in android 7.0 above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mNotification.setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * to set the Callbacks of the notification's action: as this
     * - pause : faking the on pause view -> making pause icon invisible -> make resume icon visible
     * - resume : making resume icon invisible -> make pause icon visible
     * - stop : broadcast that the service stopped, leave foreground and stop the service
     */
    private void setCallbacksForControllerAction() {
        // The callbacks edit the same RemoteViews the builder holds, so build() after an edit
        // carries the new button state.
        mRecordControllerReceiver.setListener(new RecordControllerReceiver.OnPauseOrResumeClickListener() {
            @Override
            public void onPauseClicked() {
                //change appearance of notification
                mControllerRemoteView.setViewVisibility(R.id.iv_pause, View.GONE);
                mControllerRemoteView.setViewVisibility(R.id.iv_resume, View.VISIBLE);
                // Id 80 is the foreground notification id, so this update replaces that
                // notification in place.
                mNotificationManager.notify(80, mNotification.build());
            }

            @Override
            public void onResumeClicked() {
                //change appearance of notification
                mControllerRemoteView.setViewVisibility(R.id.iv_resume, View.GONE);
                mControllerRemoteView.setViewVisibility(R.id.iv_pause, View.VISIBLE);
                mNotificationManager.notify(80, mNotification.build());
            }

            @Override
            public void onStopClicked() {
                //send broadcast if app is running, so the activity knows the recording stopped
                Intent intent = new Intent("com.ixritix.screenrecorder.ACTION_SERVICE_STOPED");
                // The package keeps the stop broadcast inside this app, which matches
                // MainActivity's not-exported receiver.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                // stopForeground(true) removes the notification. stopSelf then leads to onDestroy,
                // which ends sharing and unregisters the receiver.
                stopForeground(true);
                stopSelf();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        int resultCode = intent.getIntExtra("resultCode", -1);
        Intent dataIntent = intent.getParcelableExtra("dataIntent");
        //recorder parameters prepared
        MediaRecParams recParams = intent.getParcelableExtra("recParams");

        //to get the media recorder params for initializing the mediaRecorder (on a new object)
        MediaRecorderHelper mediaRecorderHelper = new MediaRecorderHelper(recParams);
        mProjectionHelper.setRecording(true);

        // MediaRecorder pause and resume exist only from Android N (API 24), so older versions
        // hide both buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            /**
             * if android version is >= N, the pause action is shown
             * and the resume action is hidden
             */
            mControllerRemoteView.setViewVisibility(R.id.iv_resume, View.GONE);
            mControllerRemoteView.setViewVisibility(R.id.iv_pause, View.VISIBLE);
        }
        else {
            /**
             * for older versions -> disabling both actions, being able to pause or resume wouldn't be
             * possible
             */
            mControllerRemoteView.setViewVisibility(R.id.iv_resume, View.GONE);
            mControllerRemoteView.setViewVisibility(R.id.iv_pause, View.GONE);
        }

        //foreground service condition: from Android 10 a projection needs a running foreground service
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            startForeground(80,mNotification.build());
        }else{
            mNotificationManager.notify(80, mNotification.build());
        }
        /**
         * we push the recorder to the mediaProjectionHelper then create the media projection
         */
        mProjectionHelper.setRecorderHelper(mediaRecorderHelper);
        mProjectionHelper.createMediaProjection(resultCode, dataIntent);

        //receiver for the notification's action setup
        mRecordControllerReceiver.setProjectionHelper(mProjectionHelper);

        //start the stream => start the mediaRecorder
        mProjectionHelper.shareScreen();
        // If the process is killed, the system restarts the service and delivers this same intent
        // again, so the extras above are read a second time.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Teardown order: the notification is removed, sharing is stopped and the flag is cleared
        // before the file is handed to the media scanner.
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            stopForeground(true);
        }else{
            mNotificationManager.cancel(80);
        }
        mProjectionHelper.stopScreenSharing();
        mProjectionHelper.setRecording(false);
        stopSelf();
        // Placed after stopScreenSharing, so the scan request is sent only once sharing has been
        // told to stop.
        addVideo(new File(mProjectionHelper.getCurrentVideoFile()));
        // Pairs with the registration in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mRecordControllerReceiver);
    }

    /**
     * share the video of the a certain path to the system (available in gallery)
     * @param path : file to be shared
     */
    public void addVideo(File path) {
        Uri uri = Uri.fromFile(path);
        // Asks the media scanner to index the file so gallery apps list it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }
}
