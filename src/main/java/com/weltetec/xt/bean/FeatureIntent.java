/*
 * Records how and from where a feature screen was opened: an entry type, target names and menu
 * ids, an optional panel map, pro and camera-tab flags, and an effect subtype. Each static factory
 * sets type to one entry kind and fills only the fields that entry uses; the fromX methods test
 * type. Being Parcelable, it can travel in Android bundles, so writeToParcel and the Parcel
 * constructor must write and read the same ten fields in the same order. copy makes a shallow copy
 * that shares panelMap.
 */
package com.weltetec.xt.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.util.Map;

/**
 * 模块功能打开入口意图
 */
public class FeatureIntent implements Parcelable {

    /**
     * fromX checks exist for banner, detect, recommend, save page, resource use and ramadan.
     * TYPE_CAMERA_BANNER and TYPE_HOME_CAMERA_BTN have no such check here, so callers compare
     * getType against them directly.
     */
    public static final int TYPE_BANNER = 0;
    public static final int TYPE_DETECT = 2;
    public static final int TYPE_RECOMMEND = 3;
    public static final int TYPE_RESOURCE_USE = 7;
    public static final int TYPE_SAVEPAGE_EDIT = 6;
    public static final int TYPE_CAMERA_BANNER = 8;
    public static final int TYPE_RAMADAN = 11;
    public static final int TYPE_HOME_CAMERA_BTN = 10;

    public int type;
    public String name;
    public String otherName;
    /**
     * Both stay -1 unless a factory sets them.
     */
    public int menuId = -1;
    public int otherMenuId = -1;
    public Map<String, Object> panelMap;
    public boolean pro;
    /**
     * Defaults to true, and no factory here changes it.
     */
    public boolean projectEnable = true;
    //是否显示快拍tab
    public boolean showCamera = false;
    //特效分类id
    public int resourceSubtype;

    public FeatureIntent() {
    }

    /**
     * Reads in the exact order writeToParcel writes: int, two strings, two ints, map, three bytes
     * as booleans, int. Any change on one side shifts every later read.
     */
    public FeatureIntent(Parcel in) {
        type = in.readInt();
        name = in.readString();
        otherName = in.readString();
        menuId = in.readInt();
        otherMenuId = in.readInt();
        // panelMap comes back as a fresh ArrayMap filled by readMap, not as the sender's map
        // object.
        panelMap = new ArrayMap<String, Object>();
        in.readMap(panelMap, Map.class.getClassLoader());
        pro = in.readByte() != 0;
        projectEnable = in.readByte() != 0;
        showCamera = in.readByte() != 0;
        resourceSubtype = in.readInt();
    }

    /**
     * Android looks up this static CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<FeatureIntent> CREATOR = new Creator<FeatureIntent>() {
        @Override
        public FeatureIntent createFromParcel(Parcel in) {
            return new FeatureIntent(in);
        }

        @Override
        public FeatureIntent[] newArray(int size) {
            return new FeatureIntent[size];
        }
    };

    /**
     * 从首页推荐进入的编辑页
     */
    public static FeatureIntent recommendIntent(String name, String otherName, int menuId, int otherMenuId, Map<String, Object> panelMap) {
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.otherName = otherName;
        intent.menuId = menuId;
        intent.otherMenuId = otherMenuId;
        intent.panelMap = panelMap;
        intent.type = TYPE_RECOMMEND;
        return intent;
    }

    /**
     * 从btn进入的编辑页
     */
    public static FeatureIntent recommendIntent(String name, int menuId) {
        // Leaves otherName and panelMap null and otherMenuId at -1.
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.menuId = menuId;
        intent.type = TYPE_RECOMMEND;
        return intent;
    }

    /**
     * 从banner进入
     */
    public static FeatureIntent bannerIntent(String name, int menuId, boolean showCamera, Map<String, Object> panelMap) {
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.menuId = menuId;
        intent.showCamera = showCamera;
        intent.panelMap = panelMap;
        intent.type = TYPE_BANNER;
        return intent;
    }

    /**
     * 从AI检测进入
     */
    public static FeatureIntent detectIntent(String name, int menuId, boolean pro) {
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.menuId = menuId;
        intent.pro = pro;
        intent.type = TYPE_DETECT;
        return intent;
    }

    /**
     * 从结果页进入
     */
    public static FeatureIntent savePageIntent(String name, int menuId, boolean pro) {
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.menuId = menuId;
        intent.pro = pro;
        intent.type = TYPE_SAVEPAGE_EDIT;
        return intent;
    }

    /**
     * 从资源二级页(特效分类相关)进入
     */
    public static FeatureIntent resourceUseIntent(String name, int menuId, Map<String, Object> panelMap) {
        // Uses -1 as the subtype when none is given. Factories other than resourceUseIntent leave
        // resourceSubtype at 0.
        return resourceUseIntent(name, menuId, panelMap, -1);
    }
    /**
     * 从资源二级页(特效分类相关)进入
     */
    public static FeatureIntent resourceUseIntent(String name, int menuId, Map<String, Object> panelMap, int resourceSubtype) {
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.menuId = menuId;
        intent.panelMap = panelMap;
        intent.type = TYPE_RESOURCE_USE;
        intent.resourceSubtype = resourceSubtype;
        return intent;
    }

    /**
     * 从快拍进入的编辑页
     */
    public static FeatureIntent cameraIntent(String name, int menuId, Map<String, Object> panelMap) {
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.menuId = menuId;
        intent.panelMap = panelMap;
        intent.type = TYPE_CAMERA_BANNER;
        return intent;
    }

    /**
     * 从Ramadan入口进入
     */
    public static FeatureIntent ramadanIntent(String name, int menuId, Map<String, Object> panelMap) {
        FeatureIntent intent = new FeatureIntent();
        intent.name = name;
        intent.menuId = menuId;
        intent.panelMap = panelMap;
        intent.type = TYPE_RAMADAN;
        return intent;
    }

    /**
     * Copies neither projectEnable nor showCamera, so the clone gets true and false for them. It
     * shares the same panelMap, so a change to the map shows in both objects.
     */
    public FeatureIntent copy() {
        FeatureIntent clone = new FeatureIntent();
        clone.type = type;
        clone.name = name;
        clone.menuId = menuId;
        clone.otherName = otherName;
        clone.otherMenuId = otherMenuId;
        clone.panelMap = panelMap;
        clone.pro = pro;
        clone.resourceSubtype = resourceSubtype;
        return clone;
    }

    public boolean hasName() {
        // False for a null or empty name.
        return !TextUtils.isEmpty(name);
    }

    public boolean fromDetect() {
        return type == TYPE_DETECT;
    }

    public boolean fromBanner() {
        return type == TYPE_BANNER;
    }

    public boolean fromRecommend() {
        return type == TYPE_RECOMMEND;
    }

    public boolean fromSavePage() {
        return type == TYPE_SAVEPAGE_EDIT;
    }

    public boolean fromResourceUse() {
        return type == TYPE_RESOURCE_USE;
    }

    public boolean fromRamadan() {
        return type == TYPE_RAMADAN;
    }

    public int getResourceSubtype() {
        return resourceSubtype;
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must mirror the Parcel constructor. Booleans go as one byte, 1 for true, and
        // any non-zero byte reads back as true.
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(otherName);
        dest.writeInt(menuId);
        dest.writeInt(otherMenuId);
        // Every value in panelMap must be a type Parcel can write, or writing fails.
        dest.writeMap(panelMap);
        dest.writeByte((byte) (pro ? 1 : 0));
        dest.writeByte((byte) (projectEnable ? 1 : 0));
        dest.writeByte((byte) (showCamera ? 1 : 0));
        dest.writeInt(resourceSubtype);
    }

}
