/*
 * End-to-end Robolectric tests of a recording started from MainActivity. Before each test the app
 * is launched with its permissions granted and consent is given. RecorderService is then created
 * and started with the Intent the activity produced, and the test waits until the service's
 * recorder reports it is recording. The tests then drive the recording through notification
 * broadcasts and app buttons, checking recorder settings, the virtual display, the notification
 * controls, stopping and the media scan. Recorder work runs on other threads, so recorder state is
 * polled through await. A MediaRecorder shadow registered in @Config keeps pause and resume as a
 * flag that the test thread can read.
 */
package com.ixritix.cern.rhinorhinoceros.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ixritix.cern.rhinorhinoceros.R;
import com.ixritix.cern.rhinorhinoceros.helpers.MediaProjectionHelper;
import com.ixritix.cern.rhinorhinoceros.helpers.MediaRecorderHelper;
import com.ixritix.cern.rhinorhinoceros.ui.activity.MainActivity;
import com.ixritix.cern.rhinorhinoceros.ui.activity.MainActivityTest;
import com.ixritix.cern.rhinorhinoceros.utils.PathConvertor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Recording started from the app on a 720x1280 screen, run as the host runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RecorderServiceTest.ShadowPausingRecorder.class)
public class RecorderServiceTest {

    /** Robolectric's recorder shadow leaves pause and resume out; this one keeps them as a flag. */
    @Implements(MediaRecorder.class)
    public static class ShadowPausingRecorder extends ShadowMediaRecorder {
        /**
         * Volatile because the recorder's worker thread writes it while the test thread reads it
         * inside await.
         */
        volatile boolean mPaused;

        @Implementation
        protected void pause() {
            // Pausing before recording throws, so if a pause ran before the start, mPaused would
            // stay false and the waiting test would fail.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("pause before start"); // as a device's recorder does
            }
            mPaused = true;
        }

        @Implementation
        protected void resume() {
            // Resume has no state check and only clears the flag.
            mPaused = false;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mMain;
    private Intent mStartIntent;
    private ServiceController<RecorderService> mService;
    private MediaRecorderHelper mRecorder;
    private ShadowPausingRecorder mRecorderShadow;

    @Before
    public void startRecording() throws Exception {
        mMain = MainActivityTest.launchGranted();
        mStartIntent = MainActivityTest.startRecording(mMain.get());
        // create and then startCommand with flags 0 and start id 1, the order in which the system
        // starts a service.
        mService = Robolectric.buildService(RecorderService.class, mStartIntent).create().startCommand(0, 1);
        // Reaches the service's own recorder helper by reflection, through mProjectionHelper and
        // then mRecorderHelper; these field names must match the service and helper.
        mRecorder = ReflectionHelpers.getField(ReflectionHelpers.getField(mService.get(), "mProjectionHelper"), "mRecorderHelper");
        mRecorderShadow = Shadow.extract(mRecorder);
        // Recording starts on another thread, so every test begins only once the shadow reports
        // STATE_RECORDING.
        await(() -> mRecorderShadow.getState() == ShadowMediaRecorder.STATE_RECORDING);
    }

    @Test
    public void startRecordsTheScreenInTheForeground() {
        assertEquals(RecorderService.class.getName(), mStartIntent.getComponent().getClassName());
        // Starting a recording also sends the user to the home screen.
        assertTrue(shadowOf(mMain.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        ShadowService service = shadowOf(mService.get());
        // Notification id 80 is also the one assertControls reads back.
        assertEquals(80, service.getLastForegroundNotificationId());
        assertEquals("serviceChannel", service.getLastForegroundNotification().getChannelId());
        assertNotNull(notifications().getNotificationChannel("serviceChannel"));

        // The qualifiers give 360dp x 640dp at xhdpi (factor 2), so 360*2 = 720 by 640*2 = 1280,
        // the expected default video size.
        assertEquals(720, mRecorderShadow.getVideoWidth());
        assertEquals(1280, mRecorderShadow.getVideoHeight());
        assertEquals(30, mRecorderShadow.getVideoFrameRate());
        // 1000 * 8192 = 8,192,000 bits per second.
        assertEquals(1000 * 8192, mRecorderShadow.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoSource.SURFACE, mRecorderShadow.getVideoSource());
        assertEquals(MediaRecorder.VideoEncoder.H264, mRecorderShadow.getVideoEncoder());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, mRecorderShadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioSource.MIC, mRecorderShadow.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, mRecorderShadow.getAudioEncoder());
        // With default settings the file lands in the directory the default path value decodes to.
        File output = new File(mRecorderShadow.getOutputPath());
        assertEquals(PathConvertor.getFilesDirectory(mApp.getString(R.string.path_default_value)), output.getParent());
        assertTrue(output.getName().endsWith(".mp4"));

        // The virtual display must draw into the recorder's input surface and match the 720x1280
        // screen.
        VirtualDisplay display = ReflectionHelpers.getField(mRecorder, "mVirtualDisplay");
        assertSame(mRecorder.getSurface(), display.getSurface());
        Point size = new Point();
        display.getDisplay().getRealSize(size);
        assertEquals(new Point(720, 1280), size);
    }

    @Test
    public void pauseAndResumeFromTheNotification() throws Exception {
        broadcast("com.ixritix.screenrecorder.ACTION_PAUSE");
        // After the broadcast the recorder pauses on its own thread, and the rebuilt notification
        // hides pause and shows resume.
        await(() -> mRecorderShadow.mPaused);
        assertControls(View.GONE, View.VISIBLE);
        broadcast("com.ixritix.screenrecorder.ACTION_RESUMES");
        await(() -> !mRecorderShadow.mPaused);
        assertControls(View.VISIBLE, View.GONE);
    }

    @Test
    public void pauseRightAfterStartRunsAfterTheStart() throws Exception {
        // A second helper pair is built from the same extras, outside the service, so the test can
        // hold the lock that the recorder work takes.
        MediaRecorderHelper recorder = new MediaRecorderHelper(mStartIntent.getParcelableExtra("recParams"));
        MediaProjectionHelper projection = new MediaProjectionHelper(mApp);
        projection.setRecorderHelper(recorder);
        projection.createMediaProjection(Activity.RESULT_OK, mStartIntent.getParcelableExtra("dataIntent"));
        ShadowPausingRecorder shadow = Shadow.extract(recorder);
        // The start is slow to get going: the recorder stays busy until the pause has been asked for too.
        synchronized (ReflectionHelpers.getField(recorder, "LOCK")) {
            projection.shareScreen();
            projection.pauseRecord();
            // Holding LOCK for 100 ms after both calls keeps any recorder work on other threads
            // waiting for it; the await below passes only if the pause is applied after the start,
            // since the shadow throws on an early pause.
            Thread.sleep(100);
        }
        await(() -> shadow.mPaused);
    }

    /**
     * Inflates the posted notification's RemoteViews into a real view so the visibility of the two
     * buttons can be read.
     */
    private void assertControls(int pause, int resume) {
        Notification posted = shadowOf(notifications()).getNotification(80);
        View controls = posted.contentView.apply(mApp, new FrameLayout(mApp));
        assertEquals(pause, controls.findViewById(R.id.iv_pause).getVisibility());
        assertEquals(resume, controls.findViewById(R.id.iv_resume).getVisibility());
    }

    @Test
    public void stopFromTheNotificationEndsTheRecording() throws Exception {
        broadcast("com.ixritix.screenrecorder.ACTION_STOP");
        // The stop broadcast must stop the service by Intent, end its foreground state and make it
        // stop itself.
        assertEquals(RecorderService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        // MainActivity no longer counts itself as recording: start asks for consent again
        mMain.get().findViewById(R.id.btn_start).performClick();
        assertNotNull(shadowOf(mMain.get()).getNextStartedActivityForResult());

        VirtualDisplay display = ReflectionHelpers.getField(mRecorder, "mVirtualDisplay");
        int displayId = display.getDisplay().getDisplayId();
        // Destroying the service must reset the recorder to STATE_INITIAL, remove its virtual
        // display and broadcast a media scan for the output file.
        mService.destroy();
        await(() -> mRecorderShadow.getState() == ShadowMediaRecorder.STATE_INITIAL);
        assertNull(mApp.getSystemService(DisplayManager.class).getDisplay(displayId));
        // get() throws if no scan broadcast was sent, which also fails the test.
        Intent scan = shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(new File(mRecorderShadow.getOutputPath())), scan.getData());
    }

    @Test
    public void stopFromTheAppStopsTheService() {
        mMain.get().findViewById(R.id.btn_stop).performClick();
        assertEquals(RecorderService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationReopensTheApp() throws Exception {
        // Clears earlier starts so the next started activity can only come from the notification's
        // content intent.
        shadowOf(mApp).clearNextStartedActivities();
        shadowOf(mService.get()).getLastForegroundNotification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationIntentsSayTheyAreImmutable() {
        // From Android 12 on, a PendingIntent that does not say whether it is mutable is refused.
        assertTrue(shadowOf(shadowOf(mService.get()).getLastForegroundNotification().contentIntent).isImmutable());
        // FLAG_NO_CREATE returns only a PendingIntent that already exists, so a non-null result
        // shows the service built one with request code 1003 for each of these actions.
        for (String action : new String[]{"ACTION_STOP", "ACTION_PAUSE", "ACTION_RESUMES"}) {
            Intent button = new Intent("com.ixritix.screenrecorder." + action).setPackage(mApp.getPackageName());
            assertNotNull(PendingIntent.getBroadcast(mApp, 1003, button, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * Sent only to this package; idling the main looper runs the receivers before the test goes
     * on.
     */
    private void broadcast(String action) {
        mApp.sendBroadcast(new Intent(action).setPackage(mApp.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The recorder's calls run on threads of their own: wait for them, at most two seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms, at most 100 times; the final assert makes a timeout fail the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
