/*
 * Keeps the breast edits of one round: a list of automatic entries found by targetIndex, and at
 * most one manual entry. The manual entry carries two MeshWarper grids, the current vertices and
 * the original ones, plus intensity, a use flag and a center point. The round-level vertex getters
 * and setters pass through to the manual entry and do nothing when there is none. instanceCopy
 * builds a new round with copied auto entries and a copied manual entry, while updateAutoInfos
 * replaces only the auto list.
 */
package com.weltetec.xt.model.image;

import android.graphics.PointF;

import app.filter2.MeshWarper;

import java.util.ArrayList;
import java.util.List;

public class RoundBoobInfo extends RoundBaseInfo {
    public final List<AutoBoob> autoBoobInfo = new ArrayList<>(5);
    public ManualBoob manualBoob;

    @Deprecated
    public RoundBoobInfo() {}

    public RoundBoobInfo(int roundId) {
        super(roundId);
    }

    public void addAutoBoobInfo(AutoBoob autoBoob) {
        autoBoobInfo.add(autoBoob);
    }

    public AutoBoob findAutoInfo(int targetIndex) {
        for (AutoBoob info : autoBoobInfo) {
            if (info.targetIndex == targetIndex) {
                return info;
            }
        }
        return null;
    }

    public List<AutoBoob> getAutoBoobInfo() {
        return new ArrayList<>(autoBoobInfo);
    }

    public ManualBoob getManualInfo() {
        return manualBoob;
    }

    /**
     * The round counts as empty only when there are no auto entries and no manual entry at all. A
     * manual entry with zero intensity still makes it non-empty.
     */
    public boolean isInfosEmpty() {
        return autoBoobInfo.isEmpty() && manualBoob == null;
    }

    public void setManualBoob(ManualBoob manualBoob) {
        this.manualBoob = manualBoob;
    }

    public void updateAutoInfos(List<AutoBoob> infos) {
        if (infos == null) {
            return;
        }
        autoBoobInfo.clear();
        for (AutoBoob info : infos) {
            autoBoobInfo.add(info.instanceCopy());
        }
    }

    @Override
    public RoundBoobInfo instanceCopy() {
        RoundBoobInfo roundBoobInfo = new RoundBoobInfo(roundId);
        roundBoobInfo.manualBoob = manualBoob == null ? null : manualBoob.instanceCopy();
        for (int i = 0; i < autoBoobInfo.size(); i++) {
            roundBoobInfo.autoBoobInfo.add(autoBoobInfo.get(i).instanceCopy());
        }
        return roundBoobInfo;
    }

    public float[][][] getOriginalVertices() {
        // Returns null when no manual entry exists, so callers must check before indexing the
        // grid.
        return manualBoob == null ? null : manualBoob.originalVertices;
    }

    public float[][][] getVertices() {
        return manualBoob == null ? null : manualBoob.vertices;
    }

    /**
     * Without a manual entry the grid is silently dropped, so create the entry with setManualBoob
     * first.
     */
    public void setOriginalVertices(float[][][] originalVertices) {
        if (manualBoob == null) {
            return;
        }
        this.manualBoob.originalVertices = originalVertices;
    }

    public void setVertices(float[][][] vertices) {
        if (manualBoob == null) {
            return;
        }
        this.manualBoob.vertices = vertices;
    }

    public static class AutoBoob extends BaseAutoInfo {
        public float intensity;

        public AutoBoob() {}

        @Override
        public AutoBoob instanceCopy() {
            AutoBoob autoBoob = new AutoBoob();
            autoBoob.intensity = this.intensity;
            autoBoob.targetIndex = this.targetIndex;
            return autoBoob;
        }
    }

    public static class ManualBoob extends BaseManualInfo {
        /**
         * Each new instance starts both grids from MeshWarper.baseGrid through copyGrid.
         */
        public float[][][] vertices = MeshWarper.copyGrid(MeshWarper.baseGrid);
        public float[][][] originalVertices = MeshWarper.copyGrid(MeshWarper.baseGrid);

        public float intensity;
        public boolean haveUse;
        public PointF centerPos;

        public float[][][] getOriginalVertices() {
            return originalVertices;
        }

        public float[][][] getVertices() {
            return vertices;
        }

        /**
         * True once haveUse is set, or once intensity is more than 1e-5 away from zero. For
         * example, 0.00001 is not greater than 1e-5, so it reads as unused unless haveUse is true.
         */
        public boolean isSelfUse() {
            return haveUse || Math.abs(intensity - 0.0f) > 1e-5f;
        }

        public void setOriginalVertices(float[][][] originalVertices) {
            this.originalVertices = originalVertices;
        }

        public void setVertices(float[][][] vertices) {
            this.vertices = vertices;
        }

        @Override
        public ManualBoob instanceCopy() {
            ManualBoob manualBoob = new ManualBoob();
            // The grids built by the constructor are replaced here by copyGrid results taken from
            // this entry's own grids.
            manualBoob.vertices = MeshWarper.copyGrid(this.vertices);
            manualBoob.originalVertices = MeshWarper.copyGrid(this.originalVertices);
            manualBoob.intensity = this.intensity;
            manualBoob.haveUse = this.haveUse;
            // centerPos gets its own point, so moving it in one copy leaves the other in place.
            manualBoob.centerPos = centerPos == null ? null : new PointF(centerPos.x, centerPos.y);
            return manualBoob;
        }
    }
}
