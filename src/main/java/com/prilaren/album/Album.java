/*
 * Builds a launch request for the media-picker screen: each setter writes one field of a single
 * AlbumConfig and returns the same builder so calls can be chained. An open or openForResult call
 * puts that config into an Intent extra and starts MediaActivity or a given subclass. The shorter
 * open variants pass nulls down to the four-argument forms, which set the forResult flag before
 * attaching the config, so the flag matches the start method used.
 */
package com.prilaren.album;

import android.app.Activity;
import android.content.Intent;

import com.prilaren.album.activity.MediaActivity;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.MediaType;

/**
 * Album相关的配置类
 */

public class Album {

    public static final String KEY_ALBUM_MEDIAS = "medias";

    public static final String TRANS_ANIM_NAME = "transition";

    private final AlbumConfig albumConfig;

    /**
     * 私有构造函数，只能经过create实例化
     */
    private Album() {
        // Every setter and both launch paths read or write this one config object, which starts
        // from AlbumConfig.getDefaultInstance().
        albumConfig = AlbumConfig.getDefaultInstance();
    }

    /**
     * 创建一个Album实例
     */
    public static Album create() {
        return new Album();
    }

    /**
     * 内部使用，对外可以通过{@link #open(Activity)} 和 {@link #openForResult(Activity, int)}来设置。
     */
    private Album forResult(boolean value) {
        // Private because only the launch methods set it, just before the config is attached, so
        // the flag cannot disagree with the start method actually used.
        albumConfig.forResult = value;

        return this;
    }

    /**
     * 是否可以预览
     */
    public Album canPreview(boolean value) {
        albumConfig.canPreview = value;

        return this;
    }

    /**
     * 最大可选数
     */
    public Album maxPhoto(int value) {
        albumConfig.maxSelectPhoto = value;

        return this;
    }

    /**
     * 设置媒体页类型
     */
    public Album mediaPage(MediaType value) {
        albumConfig.mediaPage = value;

        return this;
    }

    /**
     * 列表展示的资源类型
     */
    public Album mediaType(MediaType value) {
        albumConfig.mediaType = value;

        return this;
    }

    /**
     * 至少选择几个才能进行下一步。
     */
    public Album minPhoto(int value) {
        albumConfig.minSelectPhoto = value;

        return this;
    }

    /**
     * 开启页面，无结果回调
     */
    public void open(final Activity activity) {
        // Null class and null intent mean MediaActivity is started with a fresh Intent.
        open(activity, null);
    }

    /**
     * 开启页面，可获取结果
     */
    public void openForResult(final Activity activity, final int requestCode) {
        openForResult(activity, null, requestCode);
    }

    /**
     * 是否需要检查权限
     */
    public Album requestPermission(boolean value) {
        albumConfig.requestPermission = value;

        return this;
    }

    /**
     * 是否单选
     */
    public Album single(boolean value) {
        albumConfig.singleSelect = value;

        return this;
    }

    /**
     * 设置状态ID
     */
    public Album stateId(int value) {
        albumConfig.stateId = value;

        return this;
    }

    /**
     * 是否使用Android Q版本
     */
    public Album useAndroidQ(boolean value) {
        albumConfig.useAndroidQ = value;

        return this;
    }

    /**
     * 是否使用相机
     */
    public Album useCamera(boolean value) {
        albumConfig.useCamera = value;

        return this;
    }


    /**
     * 开启页面，无结果回调
     */
    public void open(final Activity activity, Class<? extends MediaActivity> clazz) {
        open(activity, clazz, null);
    }

    /**
     * 开启页面，可获取结果
     */
    public void openForResult(final Activity activity, Class<? extends MediaActivity> clazz, final int requestCode) {
        openForResult(activity, clazz, null, requestCode);
    }


    /**
     * 开启页面，无结果回调
     */
    public void open(final Activity activity, Class<? extends MediaActivity> clazz, Intent intent) {
        // With no activity nothing starts and forResult is left as it was.
        if (activity == null) {
            return;
        }

        forResult(false);
        if (clazz == null) {
            clazz = MediaActivity.class;
        }
        // A caller's Intent is reused so its own extras travel along.
        if (intent == null) {
            intent = new Intent(activity, clazz);
        }
        // setClass overrides any target the supplied Intent had, so the class argument always
        // decides which screen opens.
        intent.setClass(activity, clazz);
        // putExtra replaces any value the caller's Intent already held under "albumConfig".
        intent.putExtra("albumConfig", albumConfig);
        activity.startActivity(intent);
    }

    /**
     * 开启页面，可获取结果
     */
    public void openForResult(final Activity activity, Class<? extends MediaActivity> clazz, Intent intent, final int requestCode) {
        if (activity == null) {
            return;
        }

        forResult(true);
        if (clazz == null) {
            clazz = MediaActivity.class;
        }
        if (intent == null) {
            intent = new Intent(activity, clazz);
        }
        intent.setClass(activity, clazz);
        intent.putExtra("albumConfig", albumConfig);
        // The picked result comes back to the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

}
