/*
 * Describes a sticker layer: a resource directory of frame images, sizing and placement factors,
 * landmark indexes for distance and angle, and blending and frame timing. Frame paths load lazily
 * through genFrames and are cached in frames, which hasFrames and isMaterialsExist read without
 * loading. Runtime data such as landmarks, the segment path and a hair mask stays out of JSON, and
 * instanceCopy carries it over by reference. The material is the resDir directory itself, resolved
 * against the caller's root.
 */
package com.weltetec.xt.effect.bean;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.config.EffectConfigUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EffectSticker extends EffectLayer {
    public static final String STYLE = "component";     // 风格
    public static final String DRESS_UP = "dressUp";    // 饰品 佩饰

    public String program;
    public String resDir; // 图片目录
    public int width;
    public int height;
    public int bestFrame = -1;
    public boolean centerH;
    public boolean centerV;
    public int[] centerIndexes;

    public int[] centerXIndexes;
    public int[] centerYIndexes;
    /**
     * Default landmark indexes, kept whenever the JSON omits these keys; instanceCopy copies them
     * unchanged.
     */
    public int faceDisLeftIdx = 104;
    public int faceDisRightIdx = 105;
    public int faceAngleLeftIdx = 0;
    public int faceAngleRightIdx = 32;
    public int bodyDisLeftIdx = 6;
    public int bodyDisRightIdx = 5;
    public int bodyAngleLeftIdx = 6;
    public int bodyAngleRightIdx = 5;

    /**
     * scaleFactor defaults to 1 and faceTopFactor to 0.1 when they are absent from JSON; the other
     * factors default to 0.
     */
    public float scaleFactor = 1f;
    public float leftFactor;
    public float topFactor;
    public float rightFactor;
    public float bottomFactor;
    public boolean useWidth;
    public boolean useLeftTop;
    public boolean useFaceTop;
    public float faceTopFactor = 0.1f;

    public float offsetHFactor = 0;
    public float offsetVFactor = 0;
    public float angleOffset = 0;
    public String stickerType = "";

    public int blendMode = 1;
    public long frameInterval = 41666;

    /**
     * Cached frame paths filled by genFrames; they are not part of JSON, so a freshly loaded
     * sticker starts with null here.
     */
    @JsonIgnore
    public List<String> frames;
    @JsonIgnore
    public float[] faceLandmarks;
    @JsonIgnore
    public float[] bodyLandmarks;
    @JsonIgnore
    public float[] pmFaceLandMarks;
    @JsonIgnore
    public String segmentPath;  // 本地路径
    @JsonIgnore
    public Bitmap hairMask;   // 头发mask图
    @JsonIgnore
    public boolean hasHair = false; // 贴纸是否含有头发frame
    @JsonIgnore
    public List<String> genFrames() {
        // Loads only while frames is null, so later calls return the same list even if resDir
        // changes in between; setting frames to null forces a reload.
        if (frames == null) {
            frames = EffectConfigUtils.listMaterialPaths(resDir);
        }
        return frames;
    }

    @Override
    public List<File> getAllMaterialsFile(File rootDir) {
        if (TextUtils.isEmpty(resDir)) {
            return Collections.emptyList();
        }
        // Returns the directory, not each frame file inside it.
        return Collections.singletonList(new File(rootDir, resDir));
    }

    @JsonIgnore
    public boolean hasFrames() {
        // Reads only the cache: before genFrames runs, this is false even when resDir holds
        // images.
        return frames != null && frames.size() > 0;
    }

    @JsonIgnore
    @Override
    public EffectLayer instanceCopy() {
        EffectSticker effectSticker = new EffectSticker();

        effectSticker.type = this.type;
        effectSticker.landmarkType = this.landmarkType;
        effectSticker.adjust = this.adjust;
        effectSticker.background = this.background;
        effectSticker.evaluateDuration = this.evaluateDuration;
        effectSticker.elapsedTimeUs = this.elapsedTimeUs;

        effectSticker.peak = this.peak;
        effectSticker.minVersionCode = this.minVersionCode;
        effectSticker.maxVersionCode = this.maxVersionCode;
        effectSticker.lowCpuDisable = this.lowCpuDisable;

        effectSticker.resDir = this.resDir;
        effectSticker.width = width;
        effectSticker.height = height;
        effectSticker.bestFrame = bestFrame;
        effectSticker.blendMode = blendMode;
        effectSticker.frameInterval = frameInterval;
        effectSticker.program = this.program;
        effectSticker.centerH = centerH;
        effectSticker.centerV = centerV;
        effectSticker.centerIndexes = centerIndexes;
        effectSticker.centerXIndexes = centerXIndexes;
        effectSticker.centerYIndexes = centerYIndexes;
        effectSticker.faceDisLeftIdx = faceDisLeftIdx;
        effectSticker.faceDisRightIdx = faceDisRightIdx;
        effectSticker.faceAngleLeftIdx = faceAngleLeftIdx;
        effectSticker.faceAngleRightIdx = faceAngleRightIdx;
        effectSticker.bodyDisLeftIdx = bodyDisLeftIdx;
        effectSticker.bodyDisRightIdx = bodyDisRightIdx;
        effectSticker.bodyAngleLeftIdx = bodyAngleLeftIdx;
        effectSticker.bodyAngleRightIdx = bodyAngleRightIdx;
        effectSticker.scaleFactor = scaleFactor;
        effectSticker.leftFactor = leftFactor;
        effectSticker.topFactor = topFactor;
        effectSticker.rightFactor = rightFactor;
        effectSticker.bottomFactor = bottomFactor;
        effectSticker.useWidth = useWidth;
        effectSticker.useLeftTop = useLeftTop;
        effectSticker.useFaceTop = useFaceTop;
        effectSticker.faceTopFactor = faceTopFactor;
        effectSticker.offsetHFactor = offsetHFactor;
        effectSticker.offsetVFactor = offsetVFactor;
        effectSticker.angleOffset = angleOffset;
        effectSticker.stickerType = stickerType;
        // frames gets a new list so the copy's cache can change on its own, while the landmark
        // arrays and the hairMask bitmap below stay shared with the original.
        effectSticker.frames = frames == null ? null : new ArrayList<>(frames);

        effectSticker.faceLandmarks = faceLandmarks;
        effectSticker.bodyLandmarks = bodyLandmarks;
        effectSticker.segmentPath = segmentPath;
        effectSticker.hairMask = hairMask;
        effectSticker.hasHair = hasHair;

        effectSticker.intensity = intensity;
        effectSticker.defaultIntensity = this.defaultIntensity;
        effectSticker.max = this.max;
        effectSticker.min = this.min;
        return effectSticker;
    }

    @JsonIgnore
    @Override
    public boolean isMaterialsExist(File rootDir) {
        // Unlike the text and morph layers, a sticker with no resDir is never ready.
        if (TextUtils.isEmpty(resDir)) {
            return false;
        }
        // A non-empty cache counts as proof without touching the disk.
        if (frames != null && frames.size() > 0) return true;
        File dir = new File(rootDir, resDir);
        if (dir.exists()) {
            // list() returns null for a non-directory or on an I/O error, so the result is true
            // only for a readable directory with at least one entry; an empty folder gives false.
            String[] fileArr = dir.list();
            return fileArr != null && fileArr.length > 0;
        }
        return false;
    }

}
