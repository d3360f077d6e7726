/*
 * Image media that can cross process boundaries as a Parcelable, adding an isGif flag on top of
 * the BaseEditMedia fields.
 */
package com.weltetec.xt.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageEditMedia extends BaseEditMedia {
    public boolean isGif;

    @Deprecated
    public ImageEditMedia() {
        super();
    }

    public ImageEditMedia(String localPath, String name) {
        super(localPath, name);
    }

    public ImageEditMedia(Parcel in) {
        super(in);
        // Must mirror writeToParcel: the superclass fields come first, then one byte for isGif.
        isGif = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ImageEditMedia> CREATOR = new Parcelable.Creator<ImageEditMedia>() {
        @Override
        public ImageEditMedia createFromParcel(Parcel in) {
            return new ImageEditMedia(in);
        }

        @Override
        public ImageEditMedia[] newArray(int size) {
            return new ImageEditMedia[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes the flag as a byte, 1 or 0, because it must be read back in the same position by
        // the Parcel constructor.
        dest.writeByte((byte) (isGif ? 1 : 0));
    }
}
