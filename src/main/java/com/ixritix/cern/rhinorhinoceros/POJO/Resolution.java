/*
 * Carries a video width and height across processes as a Parcelable: writeToParcel writes the two
 * ints, and CREATOR rebuilds an instance from a Parcel through the private constructor.
 */
package com.ixritix.cern.rhinorhinoceros.POJO;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Video size in pixels. Travels inside MediaRecParams as a nested Parcelable.
 */
public class Resolution implements Parcelable {

    /**
     * Both values are stored as given, with no range check.
     */
    private int mWidth;
    private int mHeight;

    public Resolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    private Resolution(Parcel in) {
        mWidth = in.readInt();
        mHeight = in.readInt();
    }

    public static final Creator<Resolution> CREATOR = new Creator<Resolution>() {
        @Override
        public Resolution createFromParcel(Parcel in) {
            return new Resolution(in);
        }

        @Override
        public Resolution[] newArray(int size) {
            return new Resolution[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Width must go first: swapping these two writes would make 480x854 arrive as 854x480.
        parcel.writeInt(mWidth);
        parcel.writeInt(mHeight);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return "Resolution{" +
                "mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                '}';
    }
}
