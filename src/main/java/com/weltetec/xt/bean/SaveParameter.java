/*
 * Carries options for a save flow between Android components as a Parcelable: a source code from
 * the FROM_ constants, a sub-type, a FeatureIntent and four flags. Instances come from from(int)
 * or from a Parcel; canPopRate and canPopAd start true, the other flags false.
 */
package com.weltetec.xt.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SaveParameter implements Parcelable {

    public static final int FROM_GALLERY_BTN = 1;
    public static final int FROM_IMAGE_EDIT = 1;
    public static final int FROM_VIDEO_EDIT = 2;
    public static final int FROM_CAMERA = 3;
    public static final int FROM_CAMERA_IMAGE = 2;
    public static final int FROM_CAMERA_VIDEO = 3;
    public static final int FROM_CAMERA_IMAGE_WITH_FILTER = 4;
    public static final int FROM_CAMERA_VIDEO_WITH_FILTER = 5;
    public static final int FROM_ENHANCE = 4;
    public static final int FROM_FRAME = 5;
    public static final int FROM_CAPTURE = 6;
    public static final int FROM_CAMERA_IMAGE_DEFAULT_BEAUTY_PARAMS = 6;
    public static final int FROM_CAMERA_VIDEO_DEFAULT_BEAUTY_PARAMS = 7;
    public static final int FROM_IMAGE_TO_GIF = 7;
    public static final int FROM_RETOUCH_BTN = 8;
    public static final int FROM_VIDEO_TO_GIF = 8;
    public static final int FROM_MAKEUP_BTN = 9;
    public static final int FROM_HAIR_BTN = 10;
    public static final int FROM_TATTOO_BTN = 11;
    public static final int FROM_BANNER = 12;
    public static final int FROM_FILTER_BTN = 13;

    public boolean usedTemplate = false;

    public boolean canPopRate = true;

    public boolean canPopAd = true;

    public boolean showVipBanner = false;

    public int from;

    public FeatureIntent featureIntent;

    public int fromType;

    /**
     * Private, so outside code builds instances through from(int) or by unparceling.
     */
    private SaveParameter(int from) {
        this.from = from;
    }

    public static SaveParameter from(int from) {
        return new SaveParameter(from);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order must match SaveParameter(Parcel) exactly: from, the four flag bytes,
        // featureIntent, fromType. A new field has to be added at the same point in both.
        parcel.writeInt(this.from);
        // Booleans go out as byte 1 or 0 and come back as true for any non-zero byte.
        parcel.writeByte((byte) (this.usedTemplate ? 1 : 0));
        parcel.writeByte((byte) (this.canPopRate ? 1 : 0));
        parcel.writeByte((byte) (this.canPopAd ? 1 : 0));
        parcel.writeByte((byte) (this.showVipBanner ? 1 : 0));
        // A null featureIntent is written as null and read back as null.
        parcel.writeParcelable(this.featureIntent, i);
        parcel.writeInt(this.fromType);
    }

    public SaveParameter(Parcel parcel) {
        this.from = parcel.readInt();
        this.usedTemplate = parcel.readByte() != 0;
        this.canPopRate = parcel.readByte() != 0;
        this.canPopAd = parcel.readByte() != 0;
        this.showVipBanner = parcel.readByte() != 0;
        // FeatureIntent's class loader lets the Parcel find that class when rebuilding it.
        this.featureIntent = parcel.readParcelable(FeatureIntent.class.getClassLoader());
        this.fromType = parcel.readInt();
    }

    public static final Parcelable.Creator<SaveParameter> CREATOR = new Parcelable.Creator<SaveParameter>() {

        @Override
        public SaveParameter createFromParcel(Parcel source) {
            return new SaveParameter(source);
        }

        @Override
        public SaveParameter[] newArray(int size) {
            return new SaveParameter[size];
        }
    };

}
