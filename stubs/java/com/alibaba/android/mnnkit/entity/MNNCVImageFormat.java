// Stand-in for MNN Kit's MNNCVImageFormat (com.alibaba.android.mnnkit), the formats the app passes.
package com.alibaba.android.mnnkit.entity;

public enum MNNCVImageFormat {
    RGBA
}
