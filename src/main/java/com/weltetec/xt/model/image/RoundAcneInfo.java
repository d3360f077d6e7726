/*
 * Acne-removal data for one edit round: a list of circles, each with a radius, a center and an
 * index, plus a resolution value. The list field is final. The getter hands out a copy of the
 * list, and setAcneInfoBeans and instanceCopy copy each ManualAcne.
 */
package com.weltetec.xt.model.image;

import java.util.ArrayList;
import java.util.List;

/**
 * 祛痘的具体信息
 */
public class RoundAcneInfo extends RoundBaseInfo {
    public final List<ManualAcne> acneInfoBeans = new ArrayList<>();
    public float iResolution;

    @Deprecated
    public RoundAcneInfo() {
    }

    public RoundAcneInfo(int roundId) {
        super(roundId);
    }

    public float getIResolution() {
        return iResolution;
    }

    public void setIResolution(float iResolution) {
        this.iResolution = iResolution;
    }

    /**
     * 返回旧的
     */
    public List<ManualAcne> getAcneInfoBeans() {
        // A new list holding the same ManualAcne objects: adding or removing changes nothing here,
        // but editing an element does.
        return new ArrayList<>(acneInfoBeans);
    }

    /**
     * Stores the given object itself, not a copy.
     */
    public void addAcneInfoBeans(ManualAcne acne) {
        acneInfoBeans.add(acne);
    }

    /**
     * 采用深拷贝
     */
    public void setAcneInfoBeans(List<ManualAcne> acneInfoBeans) {
        if (acneInfoBeans == null) {
            return;
        }
        this.acneInfoBeans.clear();
        for (ManualAcne acne : acneInfoBeans) {
            this.acneInfoBeans.add(acne.instanceCopy());
        }
    }

    public static class ManualAcne extends BaseManualInfo {
        /**
         * A counter shared by all instances. The argument constructor takes its current value as
         * id and increments it, while the no-argument constructor leaves id at 0.
         */
        public static long sId;

        public long id;
        // 半径
        public float radius;
        // 圆心
        public float[] center = new float[2];
        public int index;

        public ManualAcne() {
        }

        public ManualAcne(float radius, float[] center, int index) {
            this.radius = radius;
            // The center array is kept by reference, not copied.
            this.center = center;
            this.index = index;
            this.id = sId++;
        }

        /**
         * 返回当前类型的一个实例的深拷贝对象
         */
        @Override
        public ManualAcne instanceCopy() {
            // The copy keeps the same id and does not advance sId.
            ManualAcne acne = new ManualAcne();
            acne.radius = radius;
            acne.center = new float[2];
            acne.center[0] = center[0];
            acne.center[1] = center[1];
            acne.id = this.id;
            acne.index = this.index;
            return acne;
        }
    }

    @Override
    public RoundAcneInfo instanceCopy() {
        RoundAcneInfo copy = new RoundAcneInfo(roundId);
        copy.iResolution = iResolution;
        for (int i = 0; i < acneInfoBeans.size(); i++) {
            copy.acneInfoBeans.add(acneInfoBeans.get(i).instanceCopy());
        }
        return copy;
    }
}
