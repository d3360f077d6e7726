/*
 * Holds a face reshape edit: per-slot intensities for the left and right halves of the face, a
 * shape mode, a one-key flag, a record reference and a two-level map of part status per face.
 * Defaults come from FaceReshape.defaultIntensities. The intensity methods write into the existing
 * arrays instead of replacing them, and the default checks compare with tolerance.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.model.image.FaceReshape;
import com.weltetec.xt.model.image.FaceReshapeDeserializer;
import com.weltetec.xt.model.record.FaceEditRecord;

import com.alibaba.fastjson.annotation.JSONField;
import app.face.contour.FloatGeometry;
import app.util.Assertions;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class FaceEditInfo extends BaseEditInfo {
    public int shapeMode;
    @JSONField(deserializeUsing = FaceReshapeDeserializer.class)
    public float[] leftIntensities = FaceReshape.defaultIntensities.clone(); // 左脸
    @JSONField(deserializeUsing = FaceReshapeDeserializer.class)
    public float[] rightIntensities = FaceReshape.defaultIntensities.clone(); // 右脸
    public boolean usedOneKey;
    public FaceEditRecord record;
    /**
     * 脸型相关的修改
     * key 面 value part<----->status
     */
    private Map<Integer, Map<Integer, Integer>> halfFaceMap = new HashMap<>();

    // mutator
    public void changeHalfFaceMap(Map<Integer, Map<Integer, Integer>> newHalfFaceMap) {
        // A null argument leaves the current map untouched. Otherwise the map is cleared and
        // rebuilt with both levels copied, and faces whose inner map is null are dropped.
        if (newHalfFaceMap == null) return;

        halfFaceMap.clear();
        for (Map.Entry<Integer, Map<Integer, Integer>> newHalfFaceEntry : newHalfFaceMap.entrySet()) {
            if (newHalfFaceEntry.getValue() == null) continue;

            Map<Integer, Integer> copyInner = new HashMap<>();
            for (Map.Entry<Integer, Integer> newHalfFaceInnerEntry : newHalfFaceEntry.getValue().entrySet()) {
                copyInner.put(newHalfFaceInnerEntry.getKey(), newHalfFaceInnerEntry.getValue());
            }
            halfFaceMap.put(newHalfFaceEntry.getKey(), copyInner);
        }
    }

    public int getHalfFace(int face, int part) {
        Map<Integer, Integer> informationMap = null;
        // Reading has a side effect: a missing face or part is created with status 1 and stored,
        // and 1 is returned. For example, the first call getHalfFace(0, 5) records {0: {5: 1}}.
        if (halfFaceMap.containsKey(face)) {
            informationMap = halfFaceMap.get(face);
        }
        if (informationMap == null) {
            informationMap = new HashMap<>();
            halfFaceMap.put(face, informationMap);
        }

        if (!informationMap.containsKey(part)) {
            informationMap.put(part, 1);
            return 1;
        } else {
            return informationMap.get(part);
        }
    }

    public Map<Integer, Map<Integer, Integer>> getHalfFaceMap() {
        // This returns the live map, so callers' changes go straight into this edit info.
        return halfFaceMap;
    }


    public void intensities2Default() {
        // This copies into the existing arrays, so it assumes the default table is at least as
        // long as each of them.
        System.arraycopy(FaceReshape.defaultIntensities, 0, leftIntensities, 0, leftIntensities.length);
        System.arraycopy(FaceReshape.defaultIntensities, 0, rightIntensities, 0, rightIntensities.length);
    }

    public boolean intensitiesIsDefault() {
        // Compares with tolerance, so tiny float drift from a default still counts as default.
        return FloatGeometry.arraysApproxEqual(this.leftIntensities, FaceReshape.defaultIntensities)
                && FloatGeometry.arraysApproxEqual(this.rightIntensities, FaceReshape.defaultIntensities);
    }

    public boolean isDefaultLeftValue(int index) {
        return FloatGeometry.nearlyEqual(leftIntensities[index], FaceReshape.defaultIntensities[index]);
    }

    public boolean isDefaultRightValue(int index) {
        return FloatGeometry.nearlyEqual(rightIntensities[index], FaceReshape.defaultIntensities[index]);
    }

    public boolean isDefaultValue(int index) {
        // An index counts as default only when both halves match the default.
        return isDefaultLeftValue(index) && isDefaultRightValue(index);
    }

    public void putHalfFace(int face, int part, int newValue) {
        // A face whose inner map is null is given a new inner map holding only the new part.
        if (halfFaceMap.containsKey(face)) {
            Map<Integer, Integer> informationMap = halfFaceMap.get(face);
            if (informationMap != null) {
                informationMap.put(part, newValue);
                return;
            }
        }
        Map<Integer, Integer> informationMap = new HashMap<>();
        informationMap.put(part, newValue);
        halfFaceMap.put(face, informationMap);
    }

    public void setIntensitiesIfUnequals(FaceEditInfo lastInfo) {
        // 与上一次的强度逐项比较，相同的项恢复为默认强度
        if (lastInfo == null) return;

        float[] otherLeftIntensities = lastInfo.leftIntensities;
        float[] otherRightIntensities = lastInfo.rightIntensities;
        if (otherLeftIntensities == null || otherRightIntensities == null) return;
        if (this.leftIntensities == null || this.rightIntensities == null) return;

        Assertions.assertTrue(otherLeftIntensities.length == this.leftIntensities.length
                && otherRightIntensities.length == this.rightIntensities.length);

        for (int i = 0; i < otherLeftIntensities.length; i++) {
            // Uses exact float equality. For example, with this.left = [0.3, 0.5] and last.left =
            // [0.3, 0.2], index 0 goes back to its default and index 1 stays 0.5.
            if (this.leftIntensities[i] == otherLeftIntensities[i]) {
                this.leftIntensities[i] = FaceReshape.defaultIntensities[i];
            }
        }

        for (int i = 0; i < otherRightIntensities.length; i++) {
            if (this.rightIntensities[i] == otherRightIntensities[i]) {
                this.rightIntensities[i] = FaceReshape.defaultIntensities[i];
            }
        }
    }

    public void updateIntensities(float[] leftIntensities, float[] rightIntensities) {
        if (leftIntensities == null || rightIntensities == null) {
            return;
        }
        Assertions.assertTrue(leftIntensities.length == this.leftIntensities.length
                && rightIntensities.length == this.rightIntensities.length);
        // The values are copied into the current arrays, so existing references to these arrays
        // see the new values.
        System.arraycopy(leftIntensities, 0, this.leftIntensities, 0, leftIntensities.length);
        System.arraycopy(rightIntensities, 0, this.rightIntensities, 0, rightIntensities.length);
    }


    // -------- BaseEditInfo --------
    @Override
    public FaceEditInfo instanceCopy() {
        FaceEditInfo copied = new FaceEditInfo();
        copied.targetIndex = this.targetIndex;
        copied.shapeMode = this.shapeMode;
        copied.usedOneKey = this.usedOneKey;

        // The copy's arrays were cloned from the defaults and are filled in place, so the two
        // infos never share an array.
        System.arraycopy(this.leftIntensities, 0, copied.leftIntensities, 0, this.leftIntensities.length);
        System.arraycopy(this.rightIntensities, 0, copied.rightIntensities, 0, this.rightIntensities.length);

        // Both map levels are copied, and faces with a null inner map are dropped, as in
        // changeHalfFaceMap.
        copied.halfFaceMap = new HashMap<>();
        for (Map.Entry<Integer, Map<Integer, Integer>> entry : this.halfFaceMap.entrySet()) {
            if (entry.getValue() != null) {
                Map<Integer, Integer> info = new HashMap<>();
                for (Map.Entry<Integer, Integer> entryInfo : entry.getValue().entrySet()) {
                    info.put(entryInfo.getKey(), entryInfo.getValue());
                }
                copied.halfFaceMap.put(entry.getKey(), info);
            }
        }

        // The record is shared by reference, not copied.
        copied.record = this.record;

        return copied;
    }
}
