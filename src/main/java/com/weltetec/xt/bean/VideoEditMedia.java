/*
 * Extends BaseEditMedia with a file format and a trial flag, and carries both through a Parcel
 * after the base fields.
 */
package com.weltetec.xt.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class VideoEditMedia extends BaseEditMedia {

    public String fileFormat;
    public boolean trialing;//试用中

    @Deprecated
    public VideoEditMedia() {
    }

    public VideoEditMedia(String path, String type) {
        super(path, type);
    }

    /**
     * useModel is inherited from BaseEditMedia.
     */
    public VideoEditMedia(String path, String type, boolean useModel, boolean trialing) {
        super(path, type);
        this.useModel = useModel;
        this.trialing = trialing;
    }

    /**
     * A null or empty format counts as mp4; otherwise the match ignores case, so "MP4" also
     * returns true.
     */
    public boolean isMp4() {
        if (TextUtils.isEmpty(fileFormat)) {
            return true;
        }
        return fileFormat.equalsIgnoreCase("mp4");
    }

    /**
     * Writes the base fields first, then fileFormat, then trialing as one byte; the Parcel
     * constructor must read them in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.fileFormat);
        dest.writeByte(this.trialing ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in writeToParcel order; any nonzero byte means trialing.
     */
    public VideoEditMedia(Parcel in) {
        super(in);
        this.fileFormat = in.readString();
        this.trialing = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<VideoEditMedia> CREATOR = new Parcelable.Creator<VideoEditMedia>() {
        @Override
        public VideoEditMedia createFromParcel(Parcel source) {
            return new VideoEditMedia(source);
        }

        @Override
        public VideoEditMedia[] newArray(int size) {
            return new VideoEditMedia[size];
        }
    };
}
