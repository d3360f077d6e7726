/*
 * Holds the options for one album selection session as public fields and passes them between
 * components as a Parcelable. getDefaultInstance gives a preset for picking one item of any media
 * type, while the no-argument constructor keeps the field defaults. writeToParcel and the Parcel
 * constructor form a pair that must handle fields in exactly the same order, so a new field has to
 * go in at the same position in both.
 */
package com.prilaren.album.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlbumConfig implements Parcelable {

    public boolean useAndroidQ;

    //选择类型 图片、视频、图片+视频(ALL)
    public MediaType mediaType = MediaType.IMAGE;

    //内部页面类型
    public MediaType mediaPage;

    //单选
    public boolean singleSelect;

    //是否可以使用拍摄功能
    public boolean useCamera;

    //选择模式下是否可预览
    public boolean canPreview;

    //最小选择数量
    public int minSelectPhoto;

    //最大选择的数量
    public int maxSelectPhoto;

    //是否需要返回结果
    public boolean forResult;

    public int stateId = 0;

    //是否请求权限
    public boolean requestPermission = false;

    /**
     * Preset for choosing exactly one item of any media type, with min and max both 1 and results
     * returned. mediaPage is left null. Plain construction differs: its mediaType is IMAGE and
     * both limits are 0.
     */
    public static AlbumConfig getDefaultInstance() {
        AlbumConfig config = new AlbumConfig();
        config.useAndroidQ = false;
        config.mediaType = MediaType.ALL;
        config.singleSelect = true;
        config.useCamera = false;
        config.canPreview = false;
        config.minSelectPhoto = 1;
        config.maxSelectPhoto = 1;
        config.forResult = true;
        config.stateId = 0;
        config.requestPermission = false;
        return config;
    }

    public AlbumConfig() {

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.useAndroidQ ? (byte) 1 : (byte) 0);
        // Enums are stored as their ordinal, with -1 for null. Reordering the MediaType constants
        // therefore changes what an already written parcel decodes to.
        dest.writeInt(this.mediaType == null ? -1 : this.mediaType.ordinal());
        dest.writeInt(this.mediaPage == null ? -1 : this.mediaPage.ordinal());
        dest.writeByte(this.useCamera ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canPreview ? (byte) 1 : (byte) 0);
        // singleSelect is written after canPreview, not in field declaration order, and the Parcel
        // constructor reads it at that same position.
        dest.writeByte(this.singleSelect ? (byte) 1 : (byte) 0);
        dest.writeInt(this.minSelectPhoto);
        dest.writeInt(this.maxSelectPhoto);
        dest.writeByte(this.forResult ? (byte) 1 : (byte) 0);
        dest.writeInt(this.stateId);
        dest.writeByte(this.requestPermission ? (byte) 1 : (byte) 0);
    }

    public AlbumConfig(Parcel in) {
        this.useAndroidQ = in.readByte() != 0;
        int tmpMediaType = in.readInt();
        // A stored -1 restores null. Any other value indexes MediaType.values() and throws
        // ArrayIndexOutOfBoundsException if it is out of range.
        this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        int tmpMediaPage = in.readInt();
        this.mediaPage = tmpMediaPage == -1 ? null : MediaType.values()[tmpMediaPage];
        this.useCamera = in.readByte() != 0;
        this.canPreview = in.readByte() != 0;
        this.singleSelect = in.readByte() != 0;
        this.minSelectPhoto = in.readInt();
        this.maxSelectPhoto = in.readInt();
        this.forResult = in.readByte() != 0;
        this.stateId = in.readInt();
        this.requestPermission = in.readByte() != 0;
    }

    public static final Creator<AlbumConfig> CREATOR = new Creator<AlbumConfig>() {
        @Override
        public AlbumConfig createFromParcel(Parcel source) {
            return new AlbumConfig(source);
        }

        @Override
        public AlbumConfig[] newArray(int size) {
            return new AlbumConfig[size];
        }
    };
}
