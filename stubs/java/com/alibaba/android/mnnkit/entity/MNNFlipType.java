// Stand-in for MNN Kit's MNNFlipType (com.alibaba.android.mnnkit), the flips the app passes.
package com.alibaba.android.mnnkit.entity;

public enum MNNFlipType {
    FLIP_NONE
}
