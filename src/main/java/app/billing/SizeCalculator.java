/*
 * Picks pixel sizes for editing, preview, scaling and export from device signals. These are the
 * tier checks in DevicePerformance, plus total RAM, available RAM and free Java heap from
 * DeviceInfo. getExportSize passes its chosen long and short limits to fitSize, which keeps the
 * aspect ratio while fitting the image inside them.
 */
package app.billing;

import android.util.Size;

import app.config.DevicePerformance;
import app.util.DeviceInfo;

public class SizeCalculator {
    /**
     * maxWidth limits the width of landscape images, and the two limits are swapped for portrait
     * or square ones. Example: 3000x4000 with limits 1920 and 1080 swaps to 1080 wide by 1920
     * high, clamps width to 1080 and gets height round(1080/0.75)=1440, which already fits. Images
     * inside the limits are returned unchanged, never enlarged.
     */
    public static Size fitSize(int rawWidth, int rawHeight, int maxWidth, int maxHeight) {
        int width = rawWidth;
        int height = rawHeight;
        float ratio = width * 1.0f / height;
        if (!(ratio > 1)) {
            int temp = maxWidth;
            maxWidth = maxHeight;
            maxHeight = temp;
        }
        if (width > maxWidth) {
            width = maxWidth;
            height = Math.round(width / ratio);
        }
        if (height > maxHeight) {
            height = maxHeight;
            width = Math.round(height * ratio);
        }
        return new Size(width, height);
    }

    /**
     * 获取最大编辑尺寸
     */
    public static Size getMaxSize() {
        boolean isTier3 = DevicePerformance.isTierThree();
        boolean isTier2 = !isTier3 && DevicePerformance.isTierTwo();
        int ram = DeviceInfo.getTotalRamGb();

        // 2160 * 16 / 9 is 3840 in integer arithmetic, so tier-two, tier-three or 8 GB devices get
        // 2160x3840 and all others get 1440x2560.
        if (isTier3 || isTier2 || ram >= 8) {
            return new Size(2160, 2160 * 16 / 9);
        }
        return new Size(1440, 2560);
    }

    /**
     * 获取预览尺寸
     */
    public static Size getPreviewSize() {
        boolean isTier3 = DevicePerformance.isTierThree();
        boolean isTier2 = !isTier3 && DevicePerformance.isTierTwo();
        int ram = DeviceInfo.getTotalRamGb();
        // Below 4 GB the preview is capped at 1080x1080 before any tier check is considered.
        if (ram < 4) {
            return new Size(1080, 1080);

        }
        if (isTier3 || isTier2 || ram >= 8) {
            return new Size(2160, 2160 * 16 / 9);
        }
        return new Size(1440, 2560);
    }

    /**
     * 按内存大小与图片面积计算缩放后的尺寸
     */
    public static Size getScaledSize(int width, int height) {
        float imageMaxScale = 1f;
        int maxEdge = Math.max(width, height);
        if (maxEdge > 4096) {
            imageMaxScale = 4096f / maxEdge;
        }

        int scale;
        float scaleParam = 1f;
        int ramGb = DeviceInfo.getTotalRamGb();
        // Area is counted in units of 10,000 pixels, and each RAM band picks a factor from its own
        // area thresholds, with 2 to 3 GB falling to the final else. Example: 4000x3000 on 6 GB
        // gives area 1200, factor 0.9 and 3600x2700; the 4096 edge cap is multiplied in
        // afterwards.
        int area = width * height / 10000;
        if (ramGb <= 1) {
            if (area < 500) {
                scaleParam = 0.9f;
            } else if (area < 1000) {
                scaleParam = 0.8f;
            } else if (area < 1500) {
                scaleParam = 0.55f;
            } else {
                scaleParam = 0.5f;
            }
        } else if (ramGb > 3) {
            if (ramGb <= 4) {
                if (area < 500) {
                    scaleParam = 1;
                } else if (area < 1500) {
                    scaleParam = 0.9f;
                } else if (area < 2500) {
                    scaleParam = 0.7f;
                } else {
                    scaleParam = 0.65f;
                }
            } else if (ramGb <= 6) {
                if (area < 1000) {
                    scaleParam = 1;
                } else if (area < 2000) {
                    scaleParam = 0.9f;
                } else if (area < 3000) {
                    scaleParam = 0.8f;
                } else {
                    scaleParam = 0.75f;
                }
            } else {
                if (area < 1500) {
                    scaleParam = 1;
                } else if (area < 2000) {
                    scaleParam = 0.9f;
                } else if (area < 3000) {
                    scaleParam = 0.8f;
                } else {
                    scaleParam = 0.75f;
                }
            }
        } else {
            if (area < 500) {
                scaleParam = 1;
            } else if (area < 1000) {
                scaleParam = 0.8f;
            } else if (area < 1500) {
                scaleParam = 0.6f;
            } else {
                scaleParam = 0.55f;
            }
        }
        scaleParam *= imageMaxScale;
        // The int cast truncates, so each side can lose up to one pixel.
        scale = (int) (scaleParam * width);
        width = scale;
        scale = (int) (scaleParam * height);
        height = scale;
        return new Size(width, height);
    }

    /**
     * 获取导出尺寸
     */
    public static Size getExportSize(int width, int height) {
        int ram = DeviceInfo.getTotalRamGb();
        boolean isTier3 = DevicePerformance.isTierThree();
        boolean isTier2 = !isTier3 && DevicePerformance.isTierTwo();
        boolean isTier1 = !isTier3 && !isTier2;
        long heap = DeviceInfo.getFreeJavaHeapMb();
        float availableRam = DeviceInfo.getAvailableRamGb();
        boolean isGoodDevice = heap > 400 && availableRam > 1.5f;
        boolean isFairDevice = !isGoodDevice && heap > 140 && availableRam > 0.8f;
        boolean isA707G = DevicePerformance.isSamsungA7070();
        // The checks run in order and each later match overrides the earlier ones, so the smallest
        // applicable limit wins. Tier-three devices with at least 8 GB get 2304x4096, and others
        // get 1440x2560. Devices under 6 GB, tier-one devices, devices short on heap and available
        // RAM, or ones with isA707G set get 1080x1920. Devices under 4 GB get 720x1280.
        int maxShort = 2304;
        int maxLong = 4096;
        if (!(ram >= 8) || !isTier3) {
            maxShort = 1440;
            maxLong = 2560;
        }
        if (ram < 6 || isTier1 || (!isGoodDevice && !isFairDevice) || isA707G) {
            maxShort = 1080;
            maxLong = 1920;
        }
        if (ram < 4) {
            maxShort = 720;
            maxLong = 1280;
        }
        return fitSize(width, height, maxLong, maxShort);
    }
}
