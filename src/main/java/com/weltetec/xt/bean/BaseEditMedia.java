/*
 * Carries one picked or shared photo or video through editing: its source URIs, sizes, rotation,
 * duration, the intents that opened the editor and a bit set of entry points. The from methods
 * test bits of flags, and the object is passed around as a Parcelable whose write and read steps
 * must stay in the same order.
 */
package com.weltetec.xt.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Size;

/**
 * 来自相册选择的媒体 或者 从其他App分享过来的媒体
 */
public class BaseEditMedia implements Parcelable {
    public static final int FROM_NORMAL = 1;
    public static final int FROM_ALBUM_SHARE = 1 << 1;
    public static final int FROM_OTHER_SHARE = 1 << 2;
    public static final int FROM_ALBUM_ALL = 1 << 3;
    public static final int FROM_LAST_EDIT = 1 << 4;
    public static final int FROM_CAMERA = 1 << 5;
    public static final int FROM_SAVE = 1 << 7;
    public static final int FROM_ALBUM_PHOTO = 1 << 8;
    public static final int FROM_ALBUM_VIDEO = 1 << 9;
    public static final int FROM_FIRST_LAUNCH_EDIT = 1 << 10;

    /**
     * Bit set of FROM_ values; starts as FROM_NORMAL, and several bits may be set at once.
     */
    public int flags = 1;
    public String originalUri;
    public String editUri;
    public int width;
    public int height;
    /**
     * 宽*高  不旋转 或旋转180度后获得
     */
    public int editWidth;
    public int editHeight;
    /**
     * 顺时针图片或者视频调整的角度 0 90 180 270  0,180 则使用原宽高   90 270 则是高宽
     */
    public int degree;
    /**
     * 是否使用模特
     */
    public boolean useModel;
    /**
     * 视频时长 图片则为0
     */
    public long duration;
    /**
     * 不同的功能意图
     */
    public FeatureIntent featureIntent;
    /**
     * 从调整界面跳转
     */
    public EditIntent editIntent;
    public String mainAB;

    @Deprecated
    public BaseEditMedia() {

    }

    public BaseEditMedia(String originalUri, String editUri) {
        this.originalUri = originalUri;
        // A null editUri falls back to originalUri, so isCompressed reports false until a distinct
        // edit copy is given.
        this.editUri = editUri != null ? editUri : originalUri;
    }

    public Uri buildOriginalUri() {
        return Uri.parse(originalUri);
    }

    public Uri buildEditUri() {
        return Uri.parse(editUri);
    }

    public boolean isCompressed() {
        return editUri != null && !editUri.equals(originalUri);
    }

    public boolean valid() {
        return !TextUtils.isEmpty(originalUri) && !TextUtils.isEmpty(editUri);
    }

    public Size getRotatedSize() {
        // Any degree that is not a multiple of 180 swaps the sides: width 1920, height 1080 and
        // degree 90 give 1080 x 1920.
        if (degree % 180 == 0) {
            return new Size(width, height);
        } else {
            return new Size(height, width);
        }
    }

    /* 入口部分 */
    public boolean fromNormal() {
        return (flags & FROM_NORMAL) != 0;
    }

    public boolean fromShare() {
        // True when either FROM_ALBUM_SHARE or FROM_OTHER_SHARE is set.
        return (flags & FROM_ALBUM_SHARE) != 0 || (flags & FROM_OTHER_SHARE) != 0;
    }

    public boolean fromAlbumShare() {
        return (flags & FROM_ALBUM_SHARE) != 0;
    }

    public boolean fromAlbumAll() {
        return (flags & FROM_ALBUM_ALL) != 0;
    }

    public boolean fromAlbum() {
        // FROM_ALBUM_SHARE is not included here; only the all, photo and video album bits count.
        return (flags & FROM_ALBUM_ALL) != 0 || (flags & FROM_ALBUM_PHOTO) != 0 || (flags & FROM_ALBUM_VIDEO) != 0;
    }

    public boolean fromLastEdit() {
        return (flags & FROM_LAST_EDIT) != 0;
    }

    public boolean fromCamera() {
        return (flags & FROM_CAMERA) != 0;
    }

    public boolean fromSave() {
        return (flags & FROM_SAVE) != 0;
    }

    public boolean fromFirstLaunchEdit() {
        return (flags & FROM_FIRST_LAUNCH_EDIT) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parameter named flags is the Parcelable write flag and shadows the field, so the field
     * is written as this.flags while the parameter goes to the nested writeParcelable calls.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flags);
        dest.writeString(this.originalUri);
        dest.writeString(this.editUri);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.editWidth);
        dest.writeInt(this.editHeight);
        dest.writeInt(this.degree);
        // useModel is stored as a single byte, 1 or 0, and read back as true for any non-zero
        // value.
        dest.writeByte(this.useModel ? (byte) 1 : (byte) 0);
        dest.writeLong(this.duration);
        dest.writeParcelable(this.featureIntent, flags);
        dest.writeParcelable(this.editIntent, flags);
        dest.writeString(this.mainAB);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side without the other corrupts every value after it.
     */
    public BaseEditMedia(Parcel in) {
        this.flags = in.readInt();
        this.originalUri = in.readString();
        this.editUri = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.editWidth = in.readInt();
        this.editHeight = in.readInt();
        this.degree = in.readInt();
        this.useModel = in.readByte() != 0;
        this.duration = in.readLong();
        this.featureIntent = in.readParcelable(FeatureIntent.class.getClassLoader());
        this.editIntent = in.readParcelable(EditIntent.class.getClassLoader());
        this.mainAB = in.readString();
    }

    public static final Parcelable.Creator<BaseEditMedia> CREATOR = new Parcelable.Creator<BaseEditMedia>() {
        @Override
        public BaseEditMedia createFromParcel(Parcel source) {
            return new BaseEditMedia(source);
        }

        @Override
        public BaseEditMedia[] newArray(int size) {
            return new BaseEditMedia[size];
        }
    };
}
