/*
 * Holds per-person face shape settings for one round, each PersonFace matched by targetIndex. Each
 * PersonFace has left and right intensity arrays that start as clones of
 * FaceReshape.defaultIntensities. The arrays are changed in place with System.arraycopy, so the
 * update methods require lengths that match the existing arrays. Rounds and persons are copied
 * entry by entry, but a copied PersonFace keeps the same FaceEditRecord reference.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.model.record.FaceEditRecord;

import app.face.contour.FloatGeometry;
import app.util.Assertions;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 美型
 */
public class RoundFaceInfo extends RoundBaseInfo {

    // 美型信息列表
    public void addPersonInfo(PersonFace personFace) {
        // Appends without checking targetIndex, so if duplicates exist, findPersonFace returns the
        // first match.
        personInfos.add(personFace);
    }
    public final List<PersonFace> personInfos = new ArrayList<>(3);
    /**
     * The returned list is new, but it shares the PersonFace objects.
     */
    public List<PersonFace> getPersonInfos() {
        return new ArrayList<>(personInfos);
    }
    public PersonFace findPersonFace(int personIndex) {
        for (PersonFace personInfo : personInfos) {
            if (personInfo.targetIndex == personIndex) {
                return personInfo;
            }
        }
        return null;
    }
    /**
     * A null argument keeps the current list; otherwise the list is replaced with copies of the
     * given entries.
     */
    public void updatePersonInfos(List<PersonFace> infos) {
        if (infos == null) {
            return;
        }
        personInfos.clear();
        for (PersonFace info : infos) {
            personInfos.add(info.instanceCopy());
        }
    }
    public boolean isEmpty() {
        return personInfos.isEmpty();
    }

    /**
     * 美型信息
     */
    public static class PersonFace extends BaseAutoInfo {

        // 一键美型
        public boolean usedOneKey;

        /**
         * instanceCopy passes this reference on unchanged.
         */
        public FaceEditRecord record;

        public int shapeMode;

        public PersonFace() {
            // 默认系数
            this.leftIntensities = FaceReshape.defaultIntensities.clone();
            // Each side gets its own clone, so editing one array never changes the other array or
            // the defaults.
            this.rightIntensities = FaceReshape.defaultIntensities.clone();
        }

        /**
         * fastjson reads both arrays through FaceReshapeDeserializer rather than its default array
         * handling.
         */
        @JSONField(deserializeUsing = FaceReshapeDeserializer.class)
        public float[] leftIntensities;
        @JSONField(deserializeUsing = FaceReshapeDeserializer.class)
        public float[] rightIntensities;

        /**
         * A null on either side changes nothing. Otherwise Assertions checks that both lengths
         * match, and the values are copied into the existing arrays.
         */
        public void updateIntensities(float[] leftInts, float[] rightInts) {
            if (leftInts == null || rightInts == null) {
                return;
            }
            Assertions.assertTrue(leftInts.length == leftIntensities.length && rightInts.length == rightIntensities.length);
            System.arraycopy(leftInts, 0, leftIntensities, 0, leftInts.length);
            System.arraycopy(rightInts, 0, rightIntensities, 0, rightInts.length);
        }

        /**
         * The comparison is approximate, so tiny float drift from the defaults still counts as
         * default.
         */
        public boolean intensitiesIsDefault() {
            return FloatGeometry.arraysApproxEqual(this.leftIntensities, FaceReshape.defaultIntensities)
                    && FloatGeometry.arraysApproxEqual(this.rightIntensities, FaceReshape.defaultIntensities);
        }

        public boolean isDefaultLeftValue(int index) {
            return FloatGeometry.nearlyEqual(this.leftIntensities[index], FaceReshape.defaultIntensities[index]);
        }

        public boolean isDefaultRightValue(int index) {
            return FloatGeometry.nearlyEqual(this.rightIntensities[index], FaceReshape.defaultIntensities[index]);
        }

        public boolean isDefaultValue(int index) {
            return isDefaultLeftValue(index) && isDefaultRightValue(index);
        }

        public void intensities2Default() {
            // 恢复默认系数
            float[] default_shape_intensities = FaceReshape.defaultIntensities;
            // Copies as many values as this array holds, so the default array must be at least
            // that long.
            System.arraycopy(default_shape_intensities, 0, this.leftIntensities, 0, this.leftIntensities.length);
            System.arraycopy(default_shape_intensities, 0, this.rightIntensities, 0, this.rightIntensities.length);
        }

        // 等于'另一个'实例的美型系数，则取默认值
        public void setIntensitiesIfUnequals(PersonFace other) {
            if (other == null || other.leftIntensities == null || other.rightIntensities == null || this.leftIntensities == null || this.rightIntensities == null) {
                return;
            }
            float[] otherLeft = other.leftIntensities;
            float[] otherRight = other.rightIntensities;
            Assertions.assertTrue(otherLeft.length == this.leftIntensities.length && otherRight.length == this.rightIntensities.length);
            // Uses exact float equality, unlike the approximate checks above. Each slot equal to
            // other's value goes back to its default, and the rest are kept. Example: left values
            // {0.5, 0.7} against {0.5, 0.6} reset only slot 0.
            for (int i = 0; i < otherLeft.length; i++) {
                if (this.leftIntensities[i] == otherLeft[i]) {
                    this.leftIntensities[i] = FaceReshape.defaultIntensities[i];
                }
            }
            for (int i = 0; i < otherRight.length; i++) {
                if (this.rightIntensities[i] == otherRight[i]) {
                    this.rightIntensities[i] = FaceReshape.defaultIntensities[i];
                }
            }
        }

        /**
         * Unidirectional slots are scaled from zero. The others have their offset from 0.5 scaled,
         * since (x-0.5)*2*0.5 is just x-0.5. Example: a rate of 0.5 turns 0.9 into
         * 0.5+0.4*0.5=0.7, and turns a unidirectional 0.6 into 0.3.
         */
        public void multi(float sliderAdjustRate) {
            final float default_value = 0.5f;
            if (leftIntensities != null) {
                for (int i = 0; i < leftIntensities.length; i++) {
                    if (FaceReshape.isUnidirectional(i)) {
                        leftIntensities[i] = leftIntensities[i] * sliderAdjustRate;
                        continue;
                    }
                    float absIntensity = (leftIntensities[i] - default_value) * 2 * default_value;
                    leftIntensities[i] = default_value + absIntensity * sliderAdjustRate;
                }
            }
            if (rightIntensities != null) {
                for (int i = 0; i < rightIntensities.length; i++) {
                    if (FaceReshape.isUnidirectional(i)) {
                        rightIntensities[i] = rightIntensities[i] * sliderAdjustRate;
                        continue;
                    }
                    float absIntensity = (rightIntensities[i] - default_value) * 2 * default_value;
                    rightIntensities[i] = default_value + absIntensity * sliderAdjustRate;
                }
            }
        }

        @Override
        public PersonFace instanceCopy() {
            // The constructor gives the copy its own default-filled arrays, and values are copied
            // into them, so the two instances never share arrays.
            PersonFace personFace = new PersonFace();
            personFace.targetIndex = this.targetIndex;
            personFace.shapeMode = this.shapeMode;
            personFace.usedOneKey = this.usedOneKey;
            //更新左右脸系数
            System.arraycopy(this.leftIntensities, 0, personFace.leftIntensities, 0, this.leftIntensities.length);
            System.arraycopy(this.rightIntensities, 0, personFace.rightIntensities, 0, this.rightIntensities.length);
            personFace.record = this.record;
            return personFace;
        }
    }

    public RoundFaceInfo(int roundId) {
        super(roundId);
    }

    @Deprecated
    public RoundFaceInfo() {
    }

    //----------------------------------------- 实例复制 -------------------------------------
    @Override
    public RoundFaceInfo instanceCopy() {
        RoundFaceInfo roundFaceInfo = new RoundFaceInfo(roundId);
        for (PersonFace personFace : personInfos) {
            roundFaceInfo.personInfos.add(personFace.instanceCopy());
        }
        return roundFaceInfo;
    }
}
