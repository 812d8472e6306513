/*
 * Wraps the system MediaProjectionManager for a record session. getScreenCaptureIntent yields the
 * consent intent, and createMediaProjection turns its result into a projection. shareScreen then
 * builds a virtual display on that projection and starts the recorder, while stopScreenSharing
 * tears both down again. mIsRecording is only set from outside through setRecording, and it
 * decides whether stopping also stops and resets the recorder.
 */
package com.ixritix.cern.rhinorhinoceros.helpers;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

/**
 * Holds the MediaProjection and drives a MediaRecorderHelper. setRecorderHelper must run before
 * shareScreen, pauseRecord, resumeRecord, stopScreenSharing or getCurrentVideoFile.
 */
public class MediaProjectionHelper {
    private static final String TAG = "MediaProjectionHelper";

    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private MediaRecorderHelper mRecorderHelper;
    private boolean mIsRecording;

    public MediaProjectionHelper(Context context) {
        // MPM instance
        this.mProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public Intent getScreenCaptureIntent() {
        return mProjectionManager.createScreenCaptureIntent();
    }

    /**
     * Lets callers see whether a projection exists, that is whether createMediaProjection has run
     * since the last stop.
     */
    public boolean isMediaProjectionNull() {
        return mMediaProjection == null;
    }

    public void createMediaProjection(int resultCode, Intent data) {
        this.mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
    }

    /**
     * Needs a projection from createMediaProjection; the display must exist before the recorder
     * starts.
     */
    public void shareScreen() {
        mRecorderHelper.createVirtualDisplay(mMediaProjection);
        mRecorderHelper.startInThread();
    }

    public void pauseRecord() {
        mRecorderHelper.pauseInThread();
    }

    public void resumeRecord() {
        mRecorderHelper.resumeInThread();
    }

    public void stopScreenSharing() {
        // Without a virtual display nothing was shared, so the projection is left untouched.
        if (mRecorderHelper.isVirtualDisplayNull()) {
            return;
        }
        // The flag is cleared first, so a repeated stop does not stop the recorder twice. The
        // recorder also stops before its display is released.
        if (mIsRecording) {
            mIsRecording = false;
            mRecorderHelper.stopAndResetInThread();
            Log.v(TAG, "Recording Stopped");
        }
        mRecorderHelper.releaseVirtualDisplay();
        destroyMediaProjection();
    }

    /**
     * Clearing the field makes isMediaProjectionNull report true, so the next share needs fresh
     * consent.
     */
    private void destroyMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        Log.i(TAG, "MediaProjection Stopped");
    }

    public void setRecorderHelper(MediaRecorderHelper recorderHelper) {
        mRecorderHelper = recorderHelper;
    }

    public String getCurrentVideoFile() {
        return mRecorderHelper.getCurrentVideoFilePath();
    }

    /**
     * Unless this is set true after recording starts, stopScreenSharing releases only the display
     * and projection without stopping the recorder.
     */
    public void setRecording(boolean isRecording) {
        mIsRecording = isRecording;
    }
}
