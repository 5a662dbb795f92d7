/*
 * Parcelable wrapper for one image path, so a list of them can travel in an intent extra.
 */
package com.garvalio.fm.plugins.photo.imagepicker.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选中的图片
 */
public class ImageItem implements Parcelable {

    public String path;

    public ImageItem(String path) {
        this.path = path;
    }

    protected ImageItem(Parcel in) {
        // Must read the fields in the same order that writeToParcel writes them; here that is only
        // the path.
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator required by Parcelable to rebuild single items and arrays.
     */
    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
