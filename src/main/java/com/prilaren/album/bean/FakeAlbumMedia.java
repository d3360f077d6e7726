/*
 * Extends AlbumMedia with one extra string, an extra cover path, and otherwise behaves like its
 * parent. Its parcel form is the parent's fields followed by extraCover. Its own CREATOR makes a
 * parcel written from this class come back as FakeAlbumMedia rather than plain AlbumMedia.
 */
package com.prilaren.album.bean;

import android.os.Parcel;

public class FakeAlbumMedia extends AlbumMedia {

    //额外的封面路径
    public String extraCover;

    public FakeAlbumMedia(String path, String uri, long duration, String mimeType, int width,
                          int height, int orientation, int id, String fileFormat, String extraCover) {
        super(path, uri, duration, mimeType, width, height, orientation, id, fileFormat);
        this.extraCover = extraCover;
    }

    public FakeAlbumMedia(String path, String uri, long duration, String mimeType, int width,
                          int height, int orientation, String fileFormat, String extraCover) {
        super(path, uri, duration, mimeType, width, height, orientation, fileFormat);
        this.extraCover = extraCover;
    }

    public FakeAlbumMedia() {
    }

    public String getExtraCover() {
        return extraCover;
    }

    public void setExtraCover(String extraCover) {
        this.extraCover = extraCover;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // extraCover is written after all parent fields, so the Parcel constructor must call
        // super(in) first and read extraCover last, or every later value shifts.
        dest.writeString(this.extraCover);
    }

    public FakeAlbumMedia(Parcel in) {
        super(in);
        this.extraCover = in.readString();
    }

    public static final Creator<FakeAlbumMedia> CREATOR = new Creator<FakeAlbumMedia>() {
        @Override
        public FakeAlbumMedia createFromParcel(Parcel source) {
            return new FakeAlbumMedia(source);
        }

        @Override
        public FakeAlbumMedia[] newArray(int size) {
            return new FakeAlbumMedia[size];
        }
    };
}
