/*
 * Turns stop, pause and resume broadcasts into recording control. The action is matched ignoring
 * case. Pause and resume first go to the MediaProjectionHelper, then to the optional listener;
 * stop only notifies the listener. setProjectionHelper must run before any pause or resume
 * broadcast arrives, because those branches call the helper without a null check.
 */
package com.ixritix.cern.rhinorhinoceros.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixritix.cern.rhinorhinoceros.helpers.MediaProjectionHelper;

public class RecordControllerReceiver extends BroadcastReceiver {

    private OnPauseOrResumeClickListener mListener;
    private MediaProjectionHelper mProjectionHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only these three action strings are acted on; a null or any other action is ignored.
        if (action != null && action.equalsIgnoreCase("com.ixritix.screenrecorder.ACTION_STOP")) {
            if (mListener != null) mListener.onStopClicked();
        } else if (action != null && action.equalsIgnoreCase("com.ixritix.screenrecorder.ACTION_PAUSE")) {
            // The recorder is paused before the listener hears of it, so the listener sees the new
            // state.
            mProjectionHelper.pauseRecord();
            if (mListener != null) mListener.onPauseClicked();
        } else if (action != null && action.equalsIgnoreCase("com.ixritix.screenrecorder.ACTION_RESUMES")) {
            mProjectionHelper.resumeRecord();
            if (mListener != null) mListener.onResumeClicked();
        }
    }

    public void setProjectionHelper(MediaProjectionHelper projectionHelper) {
        mProjectionHelper = projectionHelper;
    }

    public void setListener(OnPauseOrResumeClickListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks fire after the helper call for pause and resume; for stop, the listener alone must
     * end the recording.
     */
    public interface OnPauseOrResumeClickListener {
        void onPauseClicked();
        void onStopClicked();
        void onResumeClicked();
    }
}
