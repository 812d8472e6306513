/*
 * Forwards the service-stopped broadcast to a registered listener and ignores every other action.
 */
package com.ixritix.cern.rhinorhinoceros.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public class ServiceActionsReceiver extends BroadcastReceiver {

    private OnServiceActionsListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener check comes first, so with no listener the action is never read; with one,
        // an intent lacking an action throws NullPointerException.
        if (mListener != null && Objects.requireNonNull(intent.getAction())
                .equals("com.ixritix.screenrecorder.ACTION_SERVICE_STOPED")){
            mListener.onServiceStoped();
        }
    }

    public void setListener(OnServiceActionsListener listener) {
        mListener = listener;
    }

    public interface OnServiceActionsListener {
        void onServiceStoped();
    }
}
