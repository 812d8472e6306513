/*
 * Holds the settings for one screen recording (resolution, rotation, density, bit rate, frame
 * rate, format, codec, output path and whether to capture audio) and makes them Parcelable so they
 * can travel inside an Intent or Bundle. Values are fixed at construction and read through
 * getters. writeToParcel and the private Parcel constructor are a pair that must stay in step:
 * each field is written and read in the same order, with the audio flag packed into one byte.
 */
package com.ixritix.cern.rhinorhinoceros.POJO;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaRecParams implements Parcelable {

    private Resolution mResolution;
    /**
     * MediaRecorderHelper adds 90 to this before looking up the orientation hint.
     */
    private int mRotation;
    /**
     * Passed to MediaProjection.createVirtualDisplay as the display density.
     */
    private int mDensity;
    /**
     * MediaRecorderHelper treats this as a power-of-two exponent, not as bits per second: the
     * encoder rate is 1000 * 2^mBitRate.
     */
    private int mBitRate;
    private int mFrameRate;
    private String mFormat;
    private String mCodec;
    private String mOutputFilePath;
    private boolean mIsRecAudio;

    public MediaRecParams(int rotation, int density, int bitRate,
                          int frameRate, String format, String codec,
                          String outputFilePath, boolean isRecAudio,
                          Resolution resolution) {
        mRotation = rotation;
        mDensity = density;
        mBitRate = bitRate;
        mFrameRate = frameRate;
        mFormat = format;
        mCodec = codec;
        mOutputFilePath = outputFilePath;
        mIsRecAudio = isRecAudio;
        mResolution = resolution;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side without the
     * other shifts every later value into the wrong field.
     */
    private MediaRecParams(Parcel in) {
        mResolution = in.readParcelable(Resolution.class.getClassLoader());
        mRotation = in.readInt();
        mDensity = in.readInt();
        mBitRate = in.readInt();
        mFrameRate = in.readInt();
        mFormat = in.readString();
        mCodec = in.readString();
        mOutputFilePath = in.readString();
        mIsRecAudio = (in.readByte() != 0);
    }

    /**
     * Android finds this public static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<MediaRecParams> CREATOR = new Creator<MediaRecParams>() {
        @Override
        public MediaRecParams createFromParcel(Parcel in) {
            return new MediaRecParams(in);
        }

        @Override
        public MediaRecParams[] newArray(int size) {
            return new MediaRecParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(mResolution, i);
        parcel.writeInt(mRotation);
        parcel.writeInt(mDensity);
        parcel.writeInt(mBitRate);
        parcel.writeInt(mFrameRate);
        parcel.writeString(mFormat);
        parcel.writeString(mCodec);
        parcel.writeString(mOutputFilePath);
        // The boolean is stored as a byte, 1 for true and 0 for false; the Parcel constructor
        // reads any non-zero byte as true.
        parcel.writeByte((byte) (mIsRecAudio ? 1 : 0));
    }

    public boolean isRecAudio() {
        return mIsRecAudio;
    }

    public int getBitRate() {
        return mBitRate;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public String getFormat() {
        return mFormat;
    }

    public String getCodec() {
        return mCodec;
    }

    public Resolution getResolution() {
        return mResolution;
    }

    public int getRotation() {
        return mRotation;
    }

    public int getDensity() {
        return mDensity;
    }

    public String getOutputFilePath() {
        return mOutputFilePath;
    }

    @Override
    public String toString() {
        return "MediaRecParams{" +
                "mResolution=" + mResolution +
                ", mRotation=" + mRotation +
                ", mDensity=" + mDensity +
                ", mBitRate=" + mBitRate +
                ", mFrameRate=" + mFrameRate +
                ", mFormat='" + mFormat + '\'' +
                ", mCodec='" + mCodec + '\'' +
                '}';
    }
}
