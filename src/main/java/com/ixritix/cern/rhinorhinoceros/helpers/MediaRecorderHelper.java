/*
 * A MediaRecorder that configures and prepares itself from MediaRecParams in its constructor,
 * recording a surface video source to a 3GP file with optional microphone audio.
 * createVirtualDisplay then mirrors a MediaProjection into the recorder's input surface. Start,
 * pause, resume and stop each go onto one static single-thread executor and run under the instance
 * lock, so they execute in call order and off the caller's thread.
 */
package com.ixritix.cern.rhinorhinoceros.helpers;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import com.ixritix.cern.rhinorhinoceros.POJO.MediaRecParams;
import com.ixritix.cern.rhinorhinoceros.utils.Constants;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaRecorderHelper extends MediaRecorder {

    private static final String TAG = "MediaRecorderHelper";
    /**
     * Per-instance lock held by every queued recorder call.
     */
    private final Object LOCK = new Object();
    // One thread for every recorder call, so they run in the order they are made.
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    private MediaRecParams mRecParams;
    private String mCurrentVideoFilePath;

    private VirtualDisplay mVirtualDisplay;

    public MediaRecorderHelper(MediaRecParams recParams) {
        mRecParams = recParams;
        mCurrentVideoFilePath = recParams.getOutputFilePath();
        createMediaRecorder();
    }

    /**
     * MediaRecorder requires this order: sources first, then output format, then encoders, then
     * output file and video settings, with prepare last.
     */
    private void createMediaRecorder() {
        try {
            // The audio source and the AMR_NB audio encoder are both set only when audio capture
            // is requested.
            if (mRecParams.isRecAudio())
                setAudioSource(AudioSource.MIC);
            setVideoSource(VideoSource.SURFACE);
            setOutputFormat(OutputFormat.THREE_GPP);

            if (mRecParams.isRecAudio())
                setAudioEncoder(AudioEncoder.AMR_NB);

            //TODO Set output format and video encode
            if (mRecParams != null) {
                if (mRecParams.getCodec().equals("H.264")) {
                    setVideoEncoder(VideoEncoder.H264);
                } else {
                    setVideoEncoder(VideoEncoder.H264);
                }
            }

            setOutputFile(Objects.requireNonNull(mRecParams).getOutputFilePath());
            setVideoSize(mRecParams.getResolution().getWidth(), mRecParams.getResolution().getHeight());
            setVideoFrameRate(mRecParams.getFrameRate());
            // The stored bit rate is an exponent: a value of 10 gives 1000 * 1024 = 1,024,000 bits
            // per second.
            setVideoEncodingBitRate((int) (1000 * Math.pow(2, mRecParams.getBitRate())));
            // The rotation is shifted by 90 before the lookup, so rotation 0 reads the
            // Constants.ORIENTATIONS entry for 90.
            setOrientationHint(Constants.ORIENTATIONS.get(mRecParams.getRotation() + 90));
            setOnErrorListener((MediaRecorder media, int what, int extra) -> {
                // You now have the source of the error (what) and extra code (extra) and you can act upon it.
                Log.d(TAG, "onError: " + what + extra);
            });

            // An IOException here is only printed, so the constructor still returns, leaving the
            // recorder unprepared.
            prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void createVirtualDisplay(MediaProjection mediaProjection) {
        // getSurface is valid only after prepare with a surface video source, so this depends on
        // the constructor having prepared the recorder; the display uses the recording size and
        // density and mirrors the screen.
        mVirtualDisplay = mediaProjection.createVirtualDisplay("MainActivity",
                mRecParams.getResolution().getWidth(), mRecParams.getResolution().getHeight(),
                mRecParams.getDensity(), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                getSurface(), null, null);
    }

    void releaseVirtualDisplay() {
        mVirtualDisplay.release();
    }

    /**
     * Each call is queued on SERIAL_EXECUTOR, so a pause or stop made right after start runs after
     * it. An IllegalStateException is thrown on that thread, not to the caller.
     */
    void stopAndResetInThread() throws IllegalStateException {
        // reset after stop returns the recorder to its idle state, so it must be configured and
        // prepared again before another start.
        SERIAL_EXECUTOR.execute(() -> {
            synchronized (LOCK) {
                stop();
                reset();
            }
        });
    }

    void startInThread() throws IllegalStateException {
        SERIAL_EXECUTOR.execute(() -> {
            synchronized (LOCK) {
                start();
            }
        });
    }

    void pauseInThread() throws IllegalStateException {
        SERIAL_EXECUTOR.execute(() -> {
            synchronized (LOCK) {
                // pause and resume exist only from API 24; on older devices the queued task does
                // nothing and recording continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pause();
                }
            }
        });
    }

    void resumeInThread() throws IllegalStateException {
        SERIAL_EXECUTOR.execute(() -> {
            synchronized (LOCK) {
                // Below API 24 this does nothing, matching pauseInThread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    resume();
                }
            }
        });
    }

    String getCurrentVideoFilePath() {
        return mCurrentVideoFilePath;
    }

    boolean isVirtualDisplayNull() {
        return mVirtualDisplay == null;
    }
}
