/*
 * Carries where the edit flow should open, which page to return to and which entry button started
 * it. It passes these three ints between Android components as a Parcelable. The constants list
 * the values used for destination, backPage and fromType.
 */
package com.weltetec.xt.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EditIntent implements Parcelable {
    public static final int TO_EDIT = 0;
    public static final int TO_ENHANCE = 1;
    public static final int TO_FRAME = 2;
    public static final int TO_CAPTURE = 3;
    public static final int TO_TO_GIF = 4;

    public static final int FROM_GALLERY_BTN = 1; // 主页相册按钮
    public static final int FROM_RETOUCH_BTN = 2; // 单独美型按钮
    public static final int FROM_MAKEUP_BTN = 3; // 单独美妆按钮
    public static final int FROM_HAIR_BTN = 4; //  单独头发按钮
    public static final int FROM_TATTOO_BTN = 5; // 单独纹身
    public static final int FROM_BANNER = 6; // 主页Banner
    public static final int FROM_CAMERA_IMAGE = 7; // Camera拍照
    public static final int FROM_CAMERA_VIDEO = 8; // Camera录像
    public static final int FROM_CAMERA_GALLERY = 9; // 主页Camera相册
    public static final int FROM_FILTER_BTN = 10; // 主页滤镜按钮
    public static final int FROM_HOME_AI_FILTER_BTN = 11; // 主页AI增强按钮
    public static final int FROM_TEMPLATE_BTN = 12; // 主页AI模板按钮
    public static final int FROM_SAVE_TEMPLATE_BTN = 13; // 主页默认的保存模板按钮

    public static final int BACK_ALBUM = 100;  // 普通页面跳转
    public static final int BACK_MAIN = 101;  // 来自主页
    public static final int BACK_CAMERA_SAVE = 102;  // 来自拍照保存

    // 奔向的目标页面
    public int destination = TO_EDIT;
    // 从何页面去到的编辑页面
    public int backPage = BACK_ALBUM;
    // 从哪里点击的哪个功能按钮跳到的编辑页面
    public int fromType;

    /**
     * Leaves destination at TO_EDIT, backPage at BACK_ALBUM and fromType at 0.
     */
    @Deprecated
    public EditIntent() {
    }

    public EditIntent(int destination) {
        this.destination = destination;
    }

    /**
     * Copies all three fields into a new instance.
     */
    public EditIntent copy() {
        EditIntent editIntent = new EditIntent(destination);
        editIntent.fromType = this.fromType;
        editIntent.backPage = this.backPage;
        return editIntent;
    }

    @Override
    public int describeContents() {
        // Returns 0 because writeToParcel writes only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order destination, backPage, fromType must match the read order in
        // EditIntent(Parcel). Swapping one side would swap the values on arrival.
        dest.writeInt(this.destination);
        dest.writeInt(this.backPage);
        dest.writeInt(this.fromType);
    }

    public EditIntent(Parcel in) {
        this.destination = in.readInt();
        this.backPage = in.readInt();
        this.fromType = in.readInt();
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel; newArray only allocates an
     * empty array.
     */
    public static final Parcelable.Creator<EditIntent> CREATOR = new Parcelable.Creator<EditIntent>() {
        @Override
        public EditIntent createFromParcel(Parcel source) {
            return new EditIntent(source);
        }

        @Override
        public EditIntent[] newArray(int size) {
            return new EditIntent[size];
        }
    };
}
