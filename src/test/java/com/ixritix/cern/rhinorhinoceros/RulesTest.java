/*
 * Robolectric tests that check the parts recording is built from, each in isolation. They check
 * that MediaRecParams survives a Parcel round trip, that MediaRecorderHelper builds a recorder
 * with no microphone when audio is off, and that PathConvertor turns document-tree URIs into
 * directories and output file paths. They also check how the two broadcast receivers pass actions
 * on to their listeners. The tests share only the application Context and the params factory, and
 * each builds its own objects.
 */
package com.ixritix.cern.rhinorhinoceros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Parcel;

import com.ixritix.cern.rhinorhinoceros.POJO.MediaRecParams;
import com.ixritix.cern.rhinorhinoceros.POJO.Resolution;
import com.ixritix.cern.rhinorhinoceros.broadcast_receivers.RecordControllerReceiver;
import com.ixritix.cern.rhinorhinoceros.broadcast_receivers.ServiceActionsReceiver;
import com.ixritix.cern.rhinorhinoceros.helpers.MediaProjectionHelper;
import com.ixritix.cern.rhinorhinoceros.helpers.MediaRecorderHelper;
import com.ixritix.cern.rhinorhinoceros.utils.PathConvertor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

/** The rules that recording rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The application Context that the receivers' onReceive calls get.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Builds one fixed parameter set that varies only in the audio flag; its resolution of 480x854
     * is what the parcel test reads back.
     */
    private static MediaRecParams params(boolean isRecAudio) {
        return new MediaRecParams(1, 320, 12, 24, "3gp", "H.264", "/tmp/out.3gp", isRecAudio,
                new Resolution(480, 854));
    }

    @Test
    public void recParamsSurviveAParcelWithTheirResolution() {
        Parcel parcel = Parcel.obtain();
        params(true).writeToParcel(parcel, 0);
        // The read has to start where the write began; without rewinding to 0, createFromParcel
        // would start past the written data.
        parcel.setDataPosition(0);
        MediaRecParams read = MediaRecParams.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Compares the whole object through toString, then checks resolution, path and audio flag
        // one by one.
        assertEquals(params(true).toString(), read.toString());
        assertEquals(480, read.getResolution().getWidth());
        assertEquals(854, read.getResolution().getHeight());
        assertEquals("/tmp/out.3gp", read.getOutputFilePath());
        assertTrue(read.isRecAudio());
    }

    @Test
    public void recorderWithoutAudioHasNoMicrophone() {
        // The helper goes straight to Shadow.extract and is cast to ShadowMediaRecorder, so the
        // helper is itself a MediaRecorder; its constructor alone must leave it prepared.
        ShadowMediaRecorder recorder = Shadow.extract(new MediaRecorderHelper(params(false)));
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.getState());
    }

    @Test
    public void pathConvertorDecodesTreeUrisAndNamesNewFiles() {
        // The volume id primary maps to external storage, and the escaped %3A and %2F decode to
        // ':' and '/', so primary%3ADCIM%2FClips gives DCIM/Clips under that directory.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Clips").getPath(),
                PathConvertor.getFilesDirectory("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FClips"));
        // Any other volume id, here 1A2B-3C4D, maps to /storage/<id> followed by the decoded path.
        assertEquals("/storage/1A2B-3C4D/Videos",
                PathConvertor.getFilesDirectory("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3AVideos"));

        String encoded = "content://com.android.externalstorage.documents/tree/primary%3ANew%2FFolder";
        // New/Folder need not exist beforehand; the asserts below need the call to leave the
        // directory in place and to name the file with the given extension.
        File output = new File(PathConvertor.getOutputFilePath(encoded, "mp4"));
        assertEquals(PathConvertor.getFilesDirectory(encoded), output.getParent());
        assertTrue(output.getParentFile().isDirectory());
        assertTrue(output.getName().endsWith(".mp4"));
    }

    @Test
    public void recordControllerMatchesActionsIgnoringCase() {
        // The listener appends each callback's name, so the final string checks both which
        // callbacks ran and in what order.
        StringBuilder heard = new StringBuilder();
        RecordControllerReceiver receiver = new RecordControllerReceiver();
        receiver.setListener(new RecordControllerReceiver.OnPauseOrResumeClickListener() {
            @Override
            public void onPauseClicked() {
                heard.append("pause ");
            }

            @Override
            public void onStopClicked() {
                heard.append("stop ");
            }

            @Override
            public void onResumeClicked() {
                heard.append("resume ");
            }
        });
        // An Intent with no action has to be ignored without adding anything.
        receiver.onReceive(mContext, new Intent());
        // Stop is heard before any projection helper is attached.
        receiver.onReceive(mContext, new Intent("com.ixritix.screenrecorder.action_stop"));
        // Pause and resume are sent only after a projection helper holding a recorder helper is
        // attached.
        MediaProjectionHelper projectionHelper = new MediaProjectionHelper(mContext);
        projectionHelper.setRecorderHelper(new MediaRecorderHelper(params(true)));
        receiver.setProjectionHelper(projectionHelper);
        // Upper-case and mixed-case spellings of the actions must still match, which gives the
        // expected "stop pause resume ".
        receiver.onReceive(mContext, new Intent("COM.IXRITIX.SCREENRECORDER.ACTION_PAUSE"));
        receiver.onReceive(mContext, new Intent("com.ixritix.screenrecorder.Action_Resumes"));
        assertEquals("stop pause resume ", heard.toString());
    }

    @Test
    public void serviceActionsReceiverActsOnlyOnServiceStopped() {
        boolean[] stopped = {false};
        ServiceActionsReceiver receiver = new ServiceActionsReceiver();
        // An Intent with no action, sent before any listener is set, must not throw.
        receiver.onReceive(mContext, new Intent());
        receiver.setListener(() -> stopped[0] = true);
        // ACTION_STOP is not the action this receiver acts on, so the flag stays false.
        receiver.onReceive(mContext, new Intent("com.ixritix.screenrecorder.ACTION_STOP"));
        assertFalse(stopped[0]);
        receiver.onReceive(mContext, new Intent("com.ixritix.screenrecorder.ACTION_SERVICE_STOPED"));
        assertTrue(stopped[0]);
    }
}
