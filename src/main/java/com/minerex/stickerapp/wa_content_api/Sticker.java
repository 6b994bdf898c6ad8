/*
 * Pairs a sticker's name within its pack with the uri of its image. Both are flattened into a
 * Parcel so the sticker can be passed between components.
 */
package com.minerex.stickerapp.wa_content_api;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Sticker implements Parcelable {
    /**
     * The sticker's id within its pack (see StickerPack.addSticker), also its file name for the
     * content provider.
     */
    public final String imageFileName;
    /**
     * StickerContentProvider opens the file at this uri's path, and removeDuplicates keys on it.
     */
    public final Uri uri;

    public Sticker(String imageFileName, Uri uri) {
        this.imageFileName = imageFileName;
        this.uri = uri;
    }

    /**
     * Fields are read in the same order writeToParcel writes them: the name first, then the uri.
     */
    protected Sticker(Parcel in) {
        imageFileName = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(imageFileName);
        parcel.writeParcelable(uri, flags);
    }
}
