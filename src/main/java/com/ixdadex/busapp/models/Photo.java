/*
 * Holds one immutable URL and carries it across a Parcel as a single string; getSpacePhotos
 * supplies the fixed gallery list.
 */
package com.ixdadex.busapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A gallery photo: where to load it from. Parcelable so it can travel in an Intent.
 */
public class Photo implements Parcelable {

    private final String url;

    public Photo(String url) {
        this.url = url;
    }

    /**
     * Reads exactly what writeToParcel writes, so a new field must be written and read in the same
     * order in both.
     */
    protected Photo(Parcel in) {
        url = in.readString();
    }

    public String getUrl() {
        return url;
    }

    /**
     * The gallery's photos, shipped in the app's assets (assets/photos).
     */
    public static Photo[] getSpacePhotos() {
        // A new array is built on each call, so a caller may change it without affecting others.
        return new Photo[]{
                new Photo("file:///android_asset/photos/photo1.png"),
                new Photo("file:///android_asset/photos/photo2.png"),
                new Photo("file:///android_asset/photos/photo3.png"),
                new Photo("file:///android_asset/photos/photo4.png"),
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
    }

    /**
     * Android looks up this static field by name to rebuild Photo objects from a Parcel.
     */
    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
