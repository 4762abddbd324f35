package com.ixdadex.busapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A gallery photo: where to load it from and its title. Parcelable so it can travel in an Intent.
 */
public class Photo implements Parcelable {

    private final String url;
    private final String title;

    public Photo(String url, String title) {
        this.url = url;
        this.title = title;
    }

    protected Photo(Parcel in) {
        url = in.readString();
        title = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The gallery's photos, shipped in the app's assets (assets/photos).
     */
    public static Photo[] getSpacePhotos() {
        return new Photo[]{
                new Photo("file:///android_asset/photos/photo1.png", "Photo 1"),
                new Photo("file:///android_asset/photos/photo2.png", "Photo 2"),
                new Photo("file:///android_asset/photos/photo3.png", "Photo 3"),
                new Photo("file:///android_asset/photos/photo4.png", "Photo 4"),
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(title);
    }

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
