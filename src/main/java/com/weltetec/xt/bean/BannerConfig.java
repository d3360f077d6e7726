/*
 * Holds a banner setup with version bounds, a country list and the banners to show.
 * isContainCountry matches countries without regard to case, and each BannerBean describes one
 * banner as a set of images or a video, lists the asset names it needs and reports whether its
 * assets are ready.
 */
package com.weltetec.xt.bean;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.prilaren.album.bean.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BannerConfig {

    public int minVersionCode;
    public int maxVersionCode;
    public List<String> countries;
    public List<BannerBean> bannerBeans;

    @JsonIgnore
    public boolean isContainCountry(String country) {
        // A missing country list or an empty country code counts as no match.
        if (countries == null || TextUtils.isEmpty(country)) {
            return false;
        }
        for (String name : countries) {
            if (country.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public static class BannerBean {
        public boolean preset;
        public int assetType = 0;
        public int menuId;
        public MediaType mediaType;
        public Map<String, Object> panelMap;
        public List<BannerImage> images;
        public BannerVideo bannerVideo;
        public String name;
        public boolean showCamera;  // 是否在相机页面显示
        /**
         * 设备等级限制 未限制则为null
         */
        public int[] deviceLevel;

        /**
         * 是否视频banner
         */
        public boolean isVideoBanner() {
            // Both the normal and the long video name must be non-empty; a video with only one of
            // them is not treated as a video banner.
            return bannerVideo != null && !TextUtils.isEmpty(bannerVideo.video) && !TextUtils.isEmpty(bannerVideo.videoLong);
        }

        public static final int BANNER_NORMAL = 0;
        public static final int BANNER_PRO = 1;
        public static final int BANNER_CAMERA = 2;

        public int bannerType = 0;

        public BannerBean() {
            images = new ArrayList<>(0);
        }

        @JsonIgnore
        public BannerImage getBannerImage(int index) {
            // Out-of-range indexes, including negative ones, return null instead of throwing.
            if (index >= 0 && index < images.size()) {
                return images.get(index);
            }

            return null;
        }

        @JsonIgnore
        public List<String> getImagesName() {
            // Two names per image, image then imageLong, so three images give six entries; null
            // names are added as they are.
            List<String> names = new ArrayList<>(images.size() * 2);
            for (BannerImage image : images) {
                names.add(image.image);
                names.add(image.imageLong);
            }

            return names;
        }

        @JsonIgnore
        public List<String> getVideosName() {
            // Empty when there is no video object, otherwise exactly two entries, video then
            // videoLong.
            List<String> names = new ArrayList<>(2);
            if (null != bannerVideo) {
                names.add(bannerVideo.video);
                names.add(bannerVideo.videoLong);
            }

            return names;
        }

        @JsonIgnore
        public boolean ready;

        /**
         * 资源已准备好
         */
        public boolean isAssetReady() {
            // Only asset types 0 and 1 count as ready; any other value returns false.
            if (assetType == 0) {
                return true;
            } else {
                return assetType == 1;
            }
        }

    }

    /**
     * 动图banner 配置
     */
    public static class BannerImage {
        public String image;
        public String imageLong;
        public long delay;
        public long fadeDuration;   //单位ms
    }

    /**
     * 视频banner配置
     */
    public static class BannerVideo {
        public String video;
        public String videoLong;
    }
}
