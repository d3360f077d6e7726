/*
 * Holds the result of a save: an ordered list of media paths plus flags, size and duration
 * describing them, and packs it into an Android Parcel so it can be passed between components.
 * Paths are appended through addMedia or addAllMedia and read back by position, and the first path
 * alone decides validity. writeToParcel and the Parcel constructor must handle the fields in
 * exactly the same order, or every later field is read back wrong.
 */
package com.weltetec.xt.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 保存的媒体列表
 */
public class SavedMedia implements Parcelable {

    /**
     * Final, so the list object never changes after construction; callers change only its
     * contents.
     */
    public final List<String> medias;

    public boolean isVideo;
    public boolean isGif;
    public int width;
    public int height;
    public String originalMedia;
    public boolean isPrivateMedia = true;
    public boolean enableDeleteMedia = true;

    public long duration;

    public SavedMedia() {
        medias = new ArrayList<>(1);
        originalMedia = "";
    }

    public void addAllMedia(List<String> mMedias) {
        medias.addAll(mMedias);
    }

    /**
     * Copies the paths into a new array in list order; an empty list gives a zero-length array.
     */
    public String[] addAllMediaArray() {
        String[] mediaArray = new String[medias.size()];
        int i = 0;
        for (String media : medias) {
            mediaArray[i] = media;
            i++;
        }
        return mediaArray;
    }

    public void addMedia(String... mMedias) {
        medias.addAll(Arrays.asList(mMedias));
    }

    public String getFirstMedia() {
        // Returns null rather than throwing when no path has been added.
        return medias.size() > 0 ? medias.get(0) : null;
    }

    public boolean hasMultiMedia() {
        return medias.size() > 1;
    }

    /**
     * 第一个媒体路径非空时为有效保存数据
     * @return 是否有效
     */
    public boolean isValid() {
        // Only the first path is checked: ["", "b.jpg"] is invalid, while ["a.jpg", ""] is valid.
        return medias.size() > 0 && !medias.get(0).isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.medias);
        // A null originalMedia is written as an empty string, so after unparceling it is not null.
        dest.writeString(this.originalMedia == null ? "" : this.originalMedia);
        dest.writeByte((byte) (this.isVideo ? 1 : 0));
        dest.writeByte((byte) ((this.isGif ? 1 : 0)));
        dest.writeByte((byte) ((this.isPrivateMedia ? 1 : 0)));
        dest.writeByte((byte) ((this.enableDeleteMedia ? 1 : 0)));
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeLong(this.duration);
    }

    public SavedMedia(Parcel in) {
        this.medias = in.createStringArrayList();
        this.originalMedia = in.readString();
        this.isVideo = in.readByte() != 0;
        this.isGif = in.readByte() != 0;
        this.isPrivateMedia = in.readByte() != 0;
        this.enableDeleteMedia = in.readByte() != 0;
        this.width = in.readInt();
        this.height = in.readInt();
        this.duration = in.readLong();
    }

    public static final Creator<SavedMedia> CREATOR = new Creator<SavedMedia>() {
        @Override
        public SavedMedia createFromParcel(Parcel source) {
            return new SavedMedia(source);
        }

        @Override
        public SavedMedia[] newArray(int size) {
            return new SavedMedia[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
