/*
 * Robolectric tests of MainActivity on a 720x1280 screen. They cover the permission request (code
 * 10) and the snackbar shown on refusal or rationale, and the screen-capture consent (code 1000)
 * that leads to starting RecorderService. They also cover the gallery chooser and settings that
 * reach the next MediaRecParams. launchGranted and startRecording are static and public so
 * RecorderServiceTest can use the same path to a started service. Each recording test reads the
 * service Intent's recParams extra, which is built from the saved settings and the screen size.
 */
package com.ixritix.cern.rhinorhinoceros.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.ixritix.cern.rhinorhinoceros.POJO.MediaRecParams;
import com.ixritix.cern.rhinorhinoceros.R;
import com.ixritix.cern.rhinorhinoceros.utils.PathConvertor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.ScreenCaptureConsent;

/** The main screen, its permissions, gallery and settings on a 720x1280 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    /**
     * The order matters: assertArrayEquals compares it with the requested permissions position by
     * position.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    /** Starts the app with its permissions already granted. */
    public static ActivityController<MainActivity> launchGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // setup() takes the activity through create, start and resume, so it is visible and its
        // buttons work.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Presses btn_start, agrees on the consent screen and returns the Intent that starts the service. */
    public static Intent startRecording(Activity activity) {
        activity.findViewById(R.id.btn_start).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, consent.requestCode);
        // Handing back RESULT_OK with the consent data makes the activity start the service; that
        // Intent carries the recParams and dataIntent extras.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCaptureConsent.agree());
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void opensWithFourButtonsAndAsksForPermissions() {
        // Without granted permissions, the activity asks for them as soon as it opens.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.btn_start, R.id.btn_stop, R.id.btn_gallery, R.id.btn_settings}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // With both permissions granted, no request is made.
        assertNull(shadowOf(launchGranted().get()).getLastRequestedPermission());
    }

    @Test
    public void refusalShowsSnackbarWhoseEnableOpensAppDetails() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The refusal is passed straight to the result callback, as the system would pass it.
        activity.onRequestPermissionsResult(10, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        clickEnable(activity);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), details.getData());
    }

    @Test
    public void onRationaleEnableAsksAgain() {
        // With a rationale due for RECORD_AUDIO, the activity shows the snackbar instead of
        // asking, and only Enable asks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        clickEnable(activity);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private static void clickEnable(Activity activity) {
        // The snackbar appears through work posted to the main looper, so the looper is idled
        // before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.label_permissions), text.getText().toString());
        TextView enable = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("ENABLE", enable.getText().toString());
        enable.performClick();
    }

    @Test
    public void refusedConsentStartsNothing() {
        MainActivity activity = launchGranted().get();
        activity.findViewById(R.id.btn_start).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Clears earlier starts so any activity started after the refusal would show up below.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryOpensTheFolderLastFileAsVideo() throws Exception {
        MainActivity activity = launchGranted().get();
        activity.findViewById(R.id.btn_gallery).performClick();
        // The default directory has no files yet, so only a toast appears.
        assertEquals("There is no files to show", ShadowToast.getTextOfLatestToast());

        // Creates an empty a.mp4 in the default directory, which the gallery must then open.
        File video = new File(PathConvertor.getFilesDirectory(activity.getString(R.string.path_default_value)), "a.mp4");
        assertTrue(video.createNewFile());
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A file:// Uri handed to another app is refused from Android 7 on: the player gets read access to a content Uri.
        assertEquals(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", video), view.getData());
        assertEquals("content", view.getData().getScheme());
        // The read grant sits on the chooser Intent.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("video/*", view.getType());
    }

    @Test
    public void settingsReachTheNextRecording() {
        ActivityController<MainActivity> main = launchGranted();
        main.get().findViewById(R.id.btn_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Settings are set straight on the preferences; 854x480 comes back as width 480 and height
        // 854, as the asserts below show.
        setList(fragment, R.string.resolution_key, "854x480");
        setList(fragment, R.string.bitrate_key, "11");
        setList(fragment, R.string.framerate_key, "24");
        setList(fragment, R.string.format_key, "3gp");
        ((SwitchPreferenceCompat) fragment.findPreference(settings.getString(R.string.is_record_key))).setChecked(false);
        fragment.findPreference(settings.getString(R.string.path_key)).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picked tree URI decodes to DCIM/Clips on primary external storage, the directory
        // checked at the end.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FClips")));

        // The main activity goes to the background and comes back, as after leaving settings,
        // before recording starts.
        main.pause().stop().restart().start().resume();
        MediaRecParams params = startRecording(main.get()).getParcelableExtra("recParams");
        assertEquals(480, params.getResolution().getWidth());
        assertEquals(854, params.getResolution().getHeight());
        assertEquals(11, params.getBitRate());
        assertEquals(24, params.getFrameRate());
        assertEquals("3gp", params.getFormat());
        // No setting changes the codec, so it stays H.264.
        assertEquals("H.264", params.getCodec());
        assertFalse(params.isRecAudio());
        File output = new File(params.getOutputFilePath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Clips"), output.getParentFile());
        assertTrue(output.getName().endsWith(".3gp"));
    }

    private static void setList(PreferenceFragmentCompat fragment, int key, String value) {
        ((ListPreference) fragment.findPreference(fragment.getString(key))).setValue(value);
    }

    @Test
    public void resolutionTooBigOrDefaultIsTheScreenSize() {
        Context app = RuntimeEnvironment.getApplication();
        // 1920x1080 is larger than the 720x1280 screen, and the default value stands for no
        // choice; both must come out as the screen size.
        for (String resolution : new String[]{"1920x1080", app.getString(R.string.resolution_default_value)}) {
            // commit() writes at once, so the preference is stored before the fresh activity below
            // reads it.
            app.getSharedPreferences(MainActivity.SHARED_PREFS, 0).edit()
                    .putString(app.getString(R.string.resolution_key), resolution).commit();
            MediaRecParams params = startRecording(launchGranted().get()).getParcelableExtra("recParams");
            assertEquals(720, params.getResolution().getWidth());
            assertEquals(1280, params.getResolution().getHeight());
        }
    }
}
