/*
 * Describes one media item the album shows. It is either a real file with its path, content uri,
 * duration, size, orientation and mime type, or a placeholder tile for taking a picture. The type
 * checks read only mimeType or fileFormat. Items are passed between components as Parcelables.
 * writeToParcel and the Parcel constructor must keep the same field order, and FakeAlbumMedia
 * appends its own field after them.
 */
package com.prilaren.album.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AlbumMedia implements Parcelable {

    /**
     * 媒体文件路径
     */
    public String path;

    /**
     * 媒体文件的Uri
     */
    public String uri;

    /**
     * 如果是video，获取视频时长
     */
    public long duration;

    /**
     * 媒体文件的type
     */
    public String mimeType;

    /**
     * 媒体文件的宽度
     */
    public int width;

    /**
     * 媒体文件的高度
     */
    public int height;

    /**
     * 媒体文件方向
     */
    public int orientation;

    /**
     * 媒体文件的ID
     */
    public int id = -1;

    /**
     * 拍摄item的type
     */
    public static int TYPE_CAMERA = 1;

    /**
     * item的type
     */
    public int type;

    public boolean model = false;

    public boolean topCrop = false;
    public String fileFormat;

    public AlbumMedia(String path, String uri, long duration, String mimeType, int width,
                      int height, int orientation, int id, String fileFormat) {
        this.path = path;
        this.uri = uri;
        this.duration = duration;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.id = id;
        this.fileFormat = fileFormat;
    }

    /**
     * Same as the nine-argument constructor but without an id, so id keeps its default of -1.
     */
    public AlbumMedia(String path, String uri, long duration, String mimeType, int width, int height
            , int orientation, String fileFormat) {
        this.path = path;
        this.uri = uri;
        this.duration = duration;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.fileFormat = fileFormat;
    }

    /**
     * Builds the placeholder for the camera entry. Only type is set to TYPE_CAMERA and every other
     * field keeps its default, so path, uri and mimeType are null, isVideo and isGif return false,
     * and isMp4 returns true because fileFormat is null.
     */
    public static AlbumMedia getCameraAlbumMedia() {
        AlbumMedia albumMedia = new AlbumMedia();
        albumMedia.type = TYPE_CAMERA;
        return albumMedia;
    }

    public AlbumMedia() {
    }

    /**
     * There is no null check here, unlike MediaFolder.buildUri. Uri.parse throws
     * NullPointerException when uri is null, for example on the camera placeholder.
     */
    public Uri buildUri() {
        return Uri.parse(uri);
    }

    public long getDuration() {
        return duration;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public boolean isGif() {
        // The comparison is exact and case-sensitive, so "image/GIF" gives false, and a null
        // mimeType gives false.
        return mimeType != null && mimeType.equals("image/gif");
    }

    public boolean isModel() {
        return model;
    }

    public boolean isMp4() {
        // A null or empty fileFormat counts as mp4. Otherwise the match ignores case, so "MP4"
        // gives true and "mov" gives false.
        if (TextUtils.isEmpty(fileFormat)) {
            return true;
        } else {
            return "mp4".equalsIgnoreCase(fileFormat);
        }
    }

    public boolean isTopCrop() {
        return topCrop;
    }

    public boolean isVideo() {
        // Any mime type with the video/ prefix counts, for example "video/mp4" or "video/3gpp". A
        // null mimeType gives false.
        return mimeType != null && mimeType.startsWith("video/");
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setModel(boolean model) {
        this.model = model;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTopCrop(boolean topCrop) {
        this.topCrop = topCrop;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type is not part of the parcel, so a camera placeholder sent this way reads back with
        // type 0. The order here must match the Parcel constructor field by field, including model
        // coming before id and topCrop coming before fileFormat.
        dest.writeString(this.path);
        dest.writeString(this.uri);
        dest.writeLong(this.duration);
        dest.writeString(this.mimeType);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.orientation);
        dest.writeByte(this.model ? (byte) 1 : (byte) 0);
        dest.writeInt(this.id);
        dest.writeByte(this.topCrop ? (byte) 1 : (byte) 0);
        dest.writeString(this.fileFormat);
    }

    public AlbumMedia(Parcel in) {
        this.path = in.readString();
        this.uri = in.readString();
        this.duration = in.readLong();
        this.mimeType = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.orientation = in.readInt();
        this.model = in.readByte() != 0;
        this.id = in.readInt();
        this.topCrop = in.readByte() != 0;
        this.fileFormat = in.readString();
    }

    public static final Creator<AlbumMedia> CREATOR = new Creator<AlbumMedia>() {
        @Override
        public AlbumMedia createFromParcel(Parcel source) {
            return new AlbumMedia(source);
        }

        @Override
        public AlbumMedia[] newArray(int size) {
            return new AlbumMedia[size];
        }
    };
}
