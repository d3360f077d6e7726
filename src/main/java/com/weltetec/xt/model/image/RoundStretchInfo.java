/*
 * Holds, for one edit round, automatic stretch entries keyed by targetIndex and manual stretch
 * entries in insertion order, each with its own id and EditMatrix. New entries take their id from
 * the static stretchIdGen counter, which both entry kinds and all instances share. instanceCopy
 * keeps the source id, so a copied round still matches the original's matrices. getAllMatrices and
 * getAllMatrixIds list manual entries first and auto entries second, so the two results line up
 * index by index.
 */
package com.weltetec.xt.model.image;

import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class RoundStretchInfo extends RoundBaseInfo {
    /**
     * Pre-incremented before use, so the first id handed out is 1 and each later one is one
     * higher. It is a plain static int shared across all rounds.
     */
    public static int stretchIdGen = 0;

    public final List<AutoStretch> autoInfos = new ArrayList<>(3);
    public final List<ManualStretch> manualInfos = new ArrayList<>(10);

    @Deprecated
    public RoundStretchInfo() {}

    public RoundStretchInfo(int roundId) {
        super(roundId);
    }

    public void addAutoInfo(AutoStretch autoInfo) {
        autoInfos.add(autoInfo);
    }

    public void addManualInfo(ManualStretch manualInfo) {
        manualInfos.add(manualInfo);
    }

    public AutoStretch findAutoInfo(int targetIndex) {
        for (AutoStretch autoInfo : autoInfos) {
            if (autoInfo.targetIndex == targetIndex) {
                return autoInfo;
            }
        }
        return null;
    }

    public ManualStretch findLastManualInfo() {
        return manualInfos.isEmpty() ? null : manualInfos.get(manualInfos.size() - 1);
    }

    public List<EditMatrix> getAllMatrices() {
        // The order is all manual matrices, then all auto ones. For example, manual ids 3 and 5
        // with auto id 4 give matrices in the order 3, 5, 4.
        List<EditMatrix> matrices = new ArrayList<>(manualInfos.size() + autoInfos.size());
        for (ManualStretch manualInfo : manualInfos) {
            matrices.add(manualInfo.matrix);
        }
        for (AutoStretch autoInfo : autoInfos) {
            matrices.add(autoInfo.matrix);
        }
        return matrices;
    }

    public List<Integer> getAllMatrixIds() {
        List<Integer> ids = new ArrayList<>(manualInfos.size());
        for (ManualStretch manualInfo : manualInfos) {
            ids.add(manualInfo.id);
        }
        for (AutoStretch autoInfo : autoInfos) {
            ids.add(autoInfo.id);
        }
        return ids;
    }

    public List<AutoStretch> getAutoInfos() {
        return new ArrayList<>(autoInfos);
    }

    public List<ManualStretch> getManualInfos() {
        return new ArrayList<>(manualInfos);
    }

    public boolean isEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    public boolean isInfosEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    /**
     * A null list keeps the current entries; otherwise each given entry is stored as a copy, which
     * keeps its id.
     */
    public void updateAutoInfos(List<AutoStretch> autoInfos) {
        if (autoInfos == null) {
            return;
        }
        this.autoInfos.clear();
        for (AutoStretch autoInfo : autoInfos) {
            this.autoInfos.add(autoInfo.instanceCopy());
        }
    }

    public void updateManualInfos(List<ManualStretch> manualInfos) {
        if (manualInfos == null) {
            return;
        }
        this.manualInfos.clear();
        for (ManualStretch manualInfo : manualInfos) {
            this.manualInfos.add(manualInfo.instanceCopy());
        }
    }

    @Override
    public RoundStretchInfo instanceCopy() {
        RoundStretchInfo roundStretchInfo = new RoundStretchInfo(roundId);
        for (AutoStretch autoInfo : autoInfos) {
            roundStretchInfo.autoInfos.add(autoInfo.instanceCopy());
        }
        for (ManualStretch manualInfo : manualInfos) {
            roundStretchInfo.manualInfos.add(manualInfo.instanceCopy());
        }
        return roundStretchInfo;
    }


    public static class AutoStretch extends BaseAutoInfo {
        public int id;
        public EditMatrix matrix;

        public float intensity;

        @Deprecated
        public AutoStretch() {}

        public AutoStretch(int targetIndex) {
            // Takes a fresh id and builds the EditMatrix from that id and the given targetIndex.
            this.id = ++stretchIdGen;
            this.matrix = new EditMatrix(id, targetIndex);
        }

        /**
         * Used only by instanceCopy. It keeps the given id without advancing stretchIdGen and
         * builds a new EditMatrix from the source one instead of sharing it.
         */
        private AutoStretch(int id, EditMatrix matrix) {
            this.id = id;
            this.matrix = new EditMatrix(matrix);
        }

        @Override
        public AutoStretch instanceCopy() {
            AutoStretch autoStretch = new AutoStretch(id, matrix);
            autoStretch.targetIndex = this.targetIndex;
            autoStretch.intensity = this.intensity;
            return autoStretch;
        }

        public float getDrawIntensity() {
            // Negative intensities are scaled to 40 percent, while zero and positive ones pass
            // through unchanged: -0.5 gives -0.2 and 0.5 stays 0.5.
            return intensity < 0 ? intensity * 0.4f : intensity;
        }
    }

    public static class ManualStretch extends BaseManualInfo {
        public int id;
        public EditMatrix matrix;

        public float distanceBottom;
        public float distanceTop;

        public float intensity;

        @Deprecated
        public ManualStretch() {}

        public ManualStretch(int targetIndex) {
            id = ++stretchIdGen;
            matrix = new EditMatrix(id, targetIndex);
        }

        private ManualStretch(int id, EditMatrix matrix) {
            this.id = id;
            this.matrix = new EditMatrix(matrix);
        }

        @Override
        public ManualStretch instanceCopy() {
            ManualStretch manualStretch = new ManualStretch(id, matrix);
            manualStretch.distanceBottom = this.distanceBottom;
            manualStretch.distanceTop = this.distanceTop;
            manualStretch.intensity = intensity;
            return manualStretch;
        }

        public boolean adjusted() {
            // True when intensity differs from zero according to GeometryUtil.isNotEqual.
            return GeometryUtil.isNotEqual(intensity, 0);
        }
    }
}
